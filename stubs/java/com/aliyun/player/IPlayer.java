/*
 * Stand-in for the Aliyun player SDK's IPlayer (a closed native player): the listener types and
 * enums its callers use. AliPlayer implements it.
 */
package com.aliyun.player;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.FrameInfo;

public interface IPlayer {
    enum ScaleMode { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_TO_FILL }

    enum SeekMode { Accurate, Inaccurate }

    enum PropertyKey { CONNECT_INFO, RESPONSE_INFO }

    interface OnPreparedListener { void onPrepared(); }

    interface OnCompletionListener { void onCompletion(); }

    interface OnErrorListener { void onError(ErrorInfo errorInfo); }

    interface OnInfoListener { void onInfo(InfoBean infoBean); }

    /** 0 idle, 1 initialized, 2 prepared, 3 started, 4 paused, 5 stopped, 6 completion, 7 error. */
    interface OnStateChangedListener { void onStateChanged(int newState); }

    interface OnRenderingStartListener { void onRenderingStart(); }

    interface OnVideoRenderedListener { void onVideoRendered(long timeMs, long pts); }

    interface OnLoadingStatusListener {
        void onLoadingBegin();

        void onLoadingProgress(int percent, float netSpeed);

        void onLoadingEnd();
    }

    interface OnRenderFrameCallback { boolean onRenderFrame(FrameInfo frameInfo); }
}
