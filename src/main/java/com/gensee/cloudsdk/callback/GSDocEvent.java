package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.doc.GSDoc;
import com.gensee.cloudsdk.doc.GSPage;

import java.util.List;

public interface GSDocEvent {
    /**
     * These are the values passed to onShareType. Compare them with equals, not with ==.
     */
    String SHARE_TYPE_WB = "wb";
    String SHARE_TYPE_DOC = "doc";

    void onDocShare(GSDoc gsDoc, boolean isShare);

    /**
     * 文档状态
     * @param docId 文档id
     * @param status 状态类型
     * @param currentPage 当前页
     */
    void onDocStatus(String docId, String status, int currentPage);

    /**
     * 文档更新
     * @param gsDoc
     */
    void onDocUpdate(GSDoc gsDoc);

    void onWhiteBoardAdd(GSDoc gsDoc);

    /**
     * 文档发布事件
     * @param docId 文档id
     * @param isPublish 是否发布
     */
    void onDocPublish(String docId, boolean isPublish);

    /**
     * The page list belongs to the document named by docId.
     */
    void onDocPageInfos(String docId, List<GSPage> pageList);

    /**
     * 分享类型
     *
     * @param type
     * @see #SHARE_TYPE_DOC      文档
     * @see #SHARE_TYPE_WB       白板
     */
    void onShareType(String type);
}
