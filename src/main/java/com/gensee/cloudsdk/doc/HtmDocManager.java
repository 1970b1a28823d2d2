/*
 * Turns share-type answers and RTM document events into GSDocEvent calls. The share type arrives
 * either from the HTTP query in getShareType or from cloudShareType, and both paths go through
 * onShareType, so the listener gets one callback shape either way. Document status and publish
 * events are read field by field from their JSON, while whiteboard events are only logged. Nothing
 * is forwarded while docEvent is unset.
 */
package com.gensee.cloudsdk.doc;

import com.gensee.cloudsdk.callback.GSDocEvent;
import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.util.GSLog;
import com.gensee.cloudsdk.util.GSONUtil;
import com.google.gson.JsonObject;

/**
 * 文档分享状态：分享类型由 CVAC 查询或 RTM 事件得到，文档发布和状态变化转给 GSDocEvent
 */
public class HtmDocManager extends BaseModule implements DocManager {
    private static final String TAG = "HtmDocManager";

    private GSDocEvent docEvent;

    public HtmDocManager(ILiveDelegate delegate) {
        super(delegate);
    }

    @Override
    public void setDocEvent(GSDocEvent docEvent) {
        this.docEvent = docEvent;
    }

    @Override
    public void getShareType(String roomId) {
        // The answer arrives through the callback rather than as a return value; a failure is only
        // logged, and the listener is not told of it.
        delegate.getHttpApi().getDocShareType(roomId, new BasicCallback<String>() {
            @Override
            public void onSuccess(String type) {
                onShareType(type);
            }

            @Override
            public void onFail(int errCode, String reason) {
                GSLog.w(TAG, "getShareType fail code=" + errCode + " reason=" + reason);
            }
        });
    }

    /**
     * The share type is queried again, since a new show controller may share something else.
     */
    @Override
    public void msChange() {
        // The meeting id from the delegate serves as the room id for the query.
        getShareType(delegate.getMeetingId());
    }

    private void onShareType(String type) {
        GSLog.d(TAG, "shareType=" + type);
        if (docEvent != null) {
            docEvent.onShareType(type);
        }
    }

    @Override
    public void cloudShareType(JsonObject jsonObject) {
        // The shareType field of the RTM payload is passed on as is.
        onShareType(GSONUtil.getString(jsonObject, "shareType"));
    }

    @Override
    public void wbEvent(JsonObject jsonObject) {
        GSLog.d(TAG, "wbEvent " + jsonObject);
    }

    @Override
    public void docEvent(JsonObject jsonObject) {
        if (docEvent != null) {
            // docId, status and currentPage are read from the payload and passed on in that order.
            docEvent.onDocStatus(GSONUtil.getString(jsonObject, "docId"), GSONUtil.getString(jsonObject, "status"),
                    GSONUtil.getInt(jsonObject, "currentPage"));
        }
    }

    @Override
    public void docPub(JsonObject jsonObject, boolean isPublish) {
        if (docEvent != null) {
            // isPublish tells publishing from unpublishing, so only docId is read from the
            // payload.
            docEvent.onDocPublish(GSONUtil.getString(jsonObject, "docId"), isPublish);
        }
    }
}
