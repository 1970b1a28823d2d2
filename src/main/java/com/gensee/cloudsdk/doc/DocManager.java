/*
 * Joins IDocApi and ICCDocEvent into one type, and adds event registration, share-type queries, a
 * show-controller change hook and release.
 */
package com.gensee.cloudsdk.doc;

import com.gensee.ccevent.ICCDocEvent;
import com.gensee.cloudsdk.callback.GSDocEvent;

/**
 * 文档/白板共享的管理：RTM 文档事件的接收者，也是对外的 IDocApi
 */
public interface DocManager extends IDocApi, ICCDocEvent {

    void setDocEvent(GSDocEvent docEvent);

    /**
     * 查询房间当前的分享类型（文档或白板）
     */
    void getShareType(String roomId);

    /**
     * 显示控制者变化
     */
    void msChange();

    void release();
}
