/*
 * Runs in-session playback of uploaded resources: listing, upload, delete, play, pause, resume,
 * seek, stop and volume. It sits on top of a delegate that supplies session data, the HTTP API and
 * the RTC client. Each public operation first runs a BaseModule role check and returns early if
 * that check fails. It then forwards the request either to the delegate's HTTP API or to the one
 * IntercutHttpManager this class owns. Login callbacks hand that manager its sid, token and room
 * id, and incoming play, pause and stop events are passed to it. Status events go to the app's
 * GSLodEvent instead.
 */
package com.gensee.cloudsdk.lod;

import com.gensee.cloudsdk.callback.GSLodEvent;
import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;
import com.gensee.cloudsdk.entity.lod.LodPlayInfo;
import com.gensee.cloudsdk.http.IntercutHttpManager;
import com.gensee.cloudsdk.http.bean.login.LoginResponseData;
import com.gensee.cloudsdk.http.bean.resource.ResourceData;
import com.gensee.cloudsdk.http.bean.resource.ResourceResult;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.http.callback.UploadCallback;
import com.gensee.cloudsdk.util.GSLog;

import java.util.List;

/**
 * 类描述：直播点播模块<br/>
 */
public class GSLodImpl extends BaseModule implements ICCLodEvent, IGSLodApi {
    private static final String TAG = "GSLodImpl";
    /**
     * Application listener. It may be null, in which case onLodStatus drops the status silently.
     */
    private GSLodEvent mLodEvent;
    /**
     * One manager per module instance. It receives the login values and playback events and is
     * released together with the module.
     */
    private final IntercutHttpManager intercutHttpManager = new IntercutHttpManager();
    /**
     * Error code from getRecordInfo that queryLodState reports as a successful null result instead
     * of a failure.
     */
    private static final int LOD_ERRNO_NO_RECORD = 10008;

    public GSLodImpl(ILiveDelegate delegate) {
        super(delegate);
    }

    /**
     * The same listener is handed to the manager, so events raised there reach the app too.
     */
    public void setLodEvent(GSLodEvent lodEvent) {
        this.mLodEvent = lodEvent;
        intercutHttpManager.setLodEvent(mLodEvent);
    }

    public void setIntercutApiServer(String intercutApi) {
        intercutHttpManager.setIntercutApiServer(intercutApi);
    }

    /**
     * Passes the current meeting and webcast ids with the file. The type is forwarded unchanged,
     * and lodUpload always uses 1.
     */
    public void uploadFile(String filePath, final int type, UploadCallback callback) {
        delegate.getHttpApi().uplaodFile(filePath, delegate.getData().getMeetingId(), delegate.getWebcastId(), type, callback);
    }

    @Override
    public void ccLoginOk(String sid) {
        // Stores the sid in the manager for its later requests.
        intercutHttpManager.setSid(sid);
    }

    @Override
    public void ccpLoginOk(LoginResponseData data) {
        // Token and meeting id from the login response become the manager's token and room id.
        intercutHttpManager.setToken(data.getToken());
        intercutHttpManager.setRoomId(data.getMeetingId());
    }

    @Override
    public void release() {
        // Base cleanup runs first, then the manager is released.
        super.release();
        intercutHttpManager.release();
    }

    @Override
    public void onLodStatus(String srcFileId, int status) {
        if (mLodEvent != null) {
            mLodEvent.onLodStatus(srcFileId, status);
        }
    }

    @Override
    public void onLodPause(LodPlayInfo lodPlayInfo) {
        intercutHttpManager.onLodPause(lodPlayInfo);
    }

    @Override
    public void onLodPlay(LodPlayInfo lodPlayInfo) {
        intercutHttpManager.onLodPlay(lodPlayInfo);
    }

    @Override
    public void onLodStop() {
        intercutHttpManager.onLodStop();
    }

    @Override
    public void getLodList(final BasicCallback<List<ResourceResult>> callback) {
        // Returns without a request when the role check fails. The helper receives the callback
        // and the operation name.
        if (!checkRoleNotAudienceCallback(callback, "getLodList")) {
            return;
        }
        // Same query as lodUpload's count check, but with 10000 instead of 10 as the second
        // argument.
        delegate.getHttpApi().getResource(1, 10000, 0, new BasicCallback<ResourceData>() {
            @Override
            public void onSuccess(ResourceData resourceData) {
                if (callback != null) {
                    // The results list is passed through as returned, and it may be null.
                    callback.onSuccess(resourceData.getResults());
                }
                // Runs after the app's callback. The manager starts fetching play info only while
                // the share render reports LOD sharing.
                if (delegate.getShareVideoRender().isLodShare()) {
                    intercutHttpManager.startGetLodPlayInfo();
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                failReq(errorCode, errorMsg, callback, "getLodList");
            }
        });
    }

    @Override
    public void queryLodState(BasicCallback<LodPlayInfo> callback) {
        // Without session data there is no meeting id, so the method fails locally instead of
        // calling the server.
        if (delegate.getData() == null) {
            failReq(-263263262, "error in sdk", callback, "queryLodState");
            return;
        }
        intercutHttpManager.getRecordInfo(delegate.getData().getMeetingId(), new BasicCallback<LodPlayInfo>() {
            @Override
            public void onSuccess(LodPlayInfo lodPlayInfo) {
                if (callback != null) {
                    callback.onSuccess(lodPlayInfo);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // A no-record error is treated as a normal state. For example, errorCode 10008
                // leads to onSuccess(null), while any other code leads to onFail with the server's
                // code and message.
                if (errorCode == LOD_ERRNO_NO_RECORD) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFail(errorCode, errorMsg);
                    }
                }
            }
        });
    }

    @Override
    public void lodPlay(final String resId, final String resName, final boolean seekAble, final BasicCallback<Boolean> callback) {
        // Only callers that pass the main-control check may play.
        if (!checkMainControllCallback(callback, "lodPlay")) {
            return;
        }
        // Playback is refused while a screen share is active.
        if (delegate.getShareVideoRender().isScreenShare()) {
            failReq(-263263253, "屏幕共享中，不允许开插播", callback, "lodPlay");
            return;
        }
        // This is a two-step start. First the meeting and webcast ids are registered as report
        // info. Only when that returns true is the RTC room session token read and playback
        // started. A false result comes back as onSuccess(false), not as a failure.
        intercutHttpManager.setReportInfo(delegate.getData().getMeetingId(), delegate.getWebcastId(), new BasicCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    String roomSessionToken = delegate.getRtcClient().getRoomSessionToken();
                    GSLog.d(TAG, "lodPlay() called");
                    intercutHttpManager.lodPlay(resId, resName, seekAble, roomSessionToken, callback);
                } else {
                    if (callback != null) {
                        callback.onSuccess(false);
                    }
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                failReq(errorCode, errorMsg, callback, "lodPlay");
            }
        });
    }

    @Override
    public void lodModeSwitch(LodPlayInfo lodPlayInfo, boolean isCap, final BasicCallback<Boolean> callback) {
        if (!checkMainControllCallback(callback, "lodModeSwitch")) {
            return;
        }
        // Mode switch, pause, resume, stop and seek share one pattern: a main-control check, then
        // a call to the manager with the current meeting id.
        intercutHttpManager.lodModeSwitch(lodPlayInfo, delegate.getData().getMeetingId(), isCap, callback);
    }

    @Override
    public void lodPause(LodPlayInfo lodPlayInfo, final BasicCallback<Boolean> callback) {
        if (!checkMainControllCallback(callback, "lodPause")) {
            return;
        }
        intercutHttpManager.lodPause(lodPlayInfo, delegate.getData().getMeetingId(), callback);
    }

    @Override
    public void lodResume(LodPlayInfo lodPlayInfo, final BasicCallback<Boolean> callback) {
        if (!checkMainControllCallback(callback, "lodResume")) {
            return;
        }
        intercutHttpManager.lodResume(lodPlayInfo, delegate.getData().getMeetingId(), callback);
    }

    @Override
    public void lodStop(LodPlayInfo lodPlayInfo, final BasicCallback<Boolean> callback) {
        if (!checkMainControllCallback(callback, "lodStop")) {
            return;
        }
        intercutHttpManager.lodStop(lodPlayInfo, delegate.getData().getMeetingId(), callback);
    }

    @Override
    public void lodSeek(LodPlayInfo lodPlayInfo, long process, BasicCallback<Boolean> callback) {
        if (!checkMainControllCallback(callback, "lodSeek")) {
            return;
        }
        // The seek position is passed to the manager unchanged.
        intercutHttpManager.lodSeek(lodPlayInfo, process, delegate.getData().getMeetingId(), callback);
    }

    @Override
    public void lodVolume(int volume, final BasicCallback<String> callback) {
        if (!checkMainControllCallback(callback, "lodVolume")) {
            return;
        }
        // Volume bypasses the manager and goes straight to the HTTP API. It uses the RTC room
        // session token and delegate.getMeetingId().
        String roomSessionToken = delegate.getRtcClient().getRoomSessionToken();
        GSLog.d(TAG, "lodVolume() called");
        delegate.getHttpApi().streaminginsVolume(volume, delegate.getMeetingId(), roomSessionToken, callback);
    }

    @Override
    public void lodDelete(final String resId, final BasicCallback<Boolean> callback) {
        if (!checkRoleNotAudienceCallback(callback, "lodDelete")) {
            return;
        }
        // The resource the manager is currently playing cannot be deleted. For example, deleting
        // "a" while "a" plays fails, and deleting any other id calls deleteResource. resId must be
        // non-null because equals is called on it.
        if (!resId.equals(intercutHttpManager.getCurPlayResourceId())) {
            delegate.getHttpApi().deleteResource(resId, callback);
        } else {
            failReq(-263263260, "播放中的插播不能删除", callback, "lodDelete");
        }
    }

    @Override
    public void lodUpload(final String path, final UploadCallback callback) {
        if (!checkRoleNotAudienceCallback(callback, "lodUpload")) {
            return;
        }
        delegate.getHttpApi().getResource(1, 10, 0, new BasicCallback<ResourceData>() {
            @Override
            public void onSuccess(ResourceData resourceData) {
                // Upload is capped at ten resources. With 10 or more results the request fails,
                // and with 9 the file is uploaded as type 1. A null results list counts as zero.
                if (resourceData.getResults() != null && resourceData.getResults().size() >= 10) {
                    failReq(-263263254, "插播上传不能超过10个", callback, "lodUpload");
                } else {
                    uploadFile(path, 1, callback);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                failReq(errorCode, errorMsg, callback, "lodUpload");
            }
        });
    }
}
