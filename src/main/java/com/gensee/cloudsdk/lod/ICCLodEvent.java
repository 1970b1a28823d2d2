/*
 * Callbacks for Lod events: a status per source file id, play and pause with a LodPlayInfo, and
 * stop.
 */
package com.gensee.cloudsdk.lod;

import com.gensee.cloudsdk.entity.lod.LodPlayInfo;

/**
 * 插播事件（RTM 命令 6001 与文档转码状态）
 */
public interface ICCLodEvent {

    void onLodStatus(String srcFileId, int status);

    void onLodPlay(LodPlayInfo lodPlayInfo);

    void onLodPause(LodPlayInfo lodPlayInfo);

    void onLodStop();
}
