/*
 * Declares the intercut controls an application calls: list, query state, play, mode switch,
 * pause, resume, stop, seek, volume, delete and upload. Every method is asynchronous and returns
 * nothing, so results and errors arrive only through the callback passed in.
 */
package com.gensee.cloudsdk.lod;

import com.gensee.cloudsdk.entity.lod.LodPlayInfo;
import com.gensee.cloudsdk.http.bean.resource.ResourceResult;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.http.callback.UploadCallback;

import java.util.List;

/**
 * GSLodImpl implements this interface. There, queryLodState delivers a null LodPlayInfo when no
 * record exists, and lodPlay can succeed with false.
 */
public interface IGSLodApi {
    /**
     * 获取插播列表
     */
    public void getLodList(BasicCallback<List<ResourceResult>> callBack);

    /**
     * 查询当前直播点播状态
     */
    public void queryLodState(BasicCallback<LodPlayInfo> callback);

    /**
     * 开始插播
     */
    public void lodPlay(String resId, String resName, boolean seekAble, BasicCallback<Boolean> callback);


    /**
     * 插播模式切换
     */
    public void lodModeSwitch(LodPlayInfo lodPlayInfo, boolean isCap, BasicCallback<Boolean> callback);


    /**
     * 暂停插播
     */
    public void lodPause(LodPlayInfo lodPlayInfo, BasicCallback<Boolean> callback);

    /**
     * 恢复插播
     */
    public void lodResume(LodPlayInfo lodPlayInfo, BasicCallback<Boolean> callback);

    /**
     * 停止插播
     */
    public void lodStop(LodPlayInfo lodPlayInfo, BasicCallback<Boolean> callback);

    /**
     * 拖动插播进度
     * @param process 进度
     */
    public void lodSeek(LodPlayInfo lodPlayInfo, long process, BasicCallback<Boolean> callback);

    /**
     * 设置插播音量
     * @param volume 音量
     */
    public void lodVolume(int volume, BasicCallback<String> callback);


    /**
     * 删除插播
     */
    public void lodDelete(String resId, BasicCallback<Boolean> callback);


    /**
     * 上传插播
     */
    public void lodUpload(String path, UploadCallback callback);

}
