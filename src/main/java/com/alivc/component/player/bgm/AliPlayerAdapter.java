/*
 * Backs the background-music player with the AliPlayer SDK reached entirely through reflection, so
 * no SDK class is referenced at compile time. The constructor checks that the SDK is present and
 * recent enough, creates a player, and attaches four listeners from one ListenerSet. It then
 * forces a global audio rendering format. Each control method forwards by name to the AliPlayer
 * instance and does nothing when creation was skipped, which leaves player null. setListenerHandle
 * passes its handle to the same ListenerSet that receives the player's callbacks.
 */
package com.alivc.component.player.bgm;

import android.content.Context;
import android.util.Log;

import com.alivc.live.biz.utils.VersionUtils;

class AliPlayerAdapter implements BgmPlayerBackend {
    /**
     * Stays null when the SDK classes are missing, and every control method checks this first.
     */
    private Object player = null;
    /**
     * Also null when the SDK is missing, which is why setListenerHandle returns early.
     */
    private ListenerSet listeners = null;

    AliPlayerAdapter(Context context) {
        // checkPlayerSdk returns false only for missing classes. For a version below the minimum
        // it throws, and that exception propagates out of this constructor.
        if (!checkPlayerSdk()) {
            return;
        }
        // A null receiver invokes the static factory method; Context.class is the parameter type
        // used to look the method up.
        player = PlayerReflection.invoke(null,
                "com.aliyun.player.AliPlayerFactory",
                "createAliPlayer",
                Context.class, context);
        listeners = new ListenerSet();
        // Each ListenerPair carries the listener interface class, which is used for the method
        // lookup, and the listener object to register.
        ListenerPair infoListener = listeners.getInfoListener();
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "setOnInfoListener",
                infoListener.listenerClass, infoListener.listener);
        ListenerPair stateListener = listeners.getStateChangedListener();
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "setOnStateChangedListener",
                stateListener.listenerClass, stateListener.listener);
        ListenerPair errorListener = listeners.getErrorListener();
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "setOnErrorListener",
                errorListener.listenerClass, errorListener.listener);
        ListenerPair renderFrameListener = listeners.getRenderFrameCallback();
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "setOnRenderFrameCallback",
                renderFrameListener.listenerClass, renderFrameListener.listener);
        // force audio rending format
        PlayerReflection.invoke(null,
                "com.aliyun.player.AliPlayerGlobalSettings",
                "forceAudioRendingFormat",
                new Class[]{boolean.class, String.class,
                        int.class, int.class},
                new Object[]{true, "s16", 2, 44100});
    }

    @Override
    public void setListenerHandle(long handle) {
        if (listeners == null) {
            return;
        }
        listeners.setListenerHandle(handle);
    }

    @Override
    public void setDataSource(String url) {
        if (player == null) {
            return;
        }
        Object urlSource = PlayerReflection.newInstance(
                "com.aliyun.player.source.UrlSource");
        PlayerReflection.invoke(urlSource,
                "com.aliyun.player.source.UrlSource",
                "setUri",
                String.class, url);
        // The runtime class of the new UrlSource serves as the parameter type in the lookup of
        // setDataSource.
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "setDataSource",
                urlSource.getClass(), urlSource);
    }

    public boolean checkPlayerSdk() {
        boolean ok = PlayerReflection.classExists(
                "com.aliyun.player.AliPlayer") &&
                PlayerReflection.classExists(
                        "com.aliyun.player.AliPlayerFactory");
        if (!ok) {
            Log.e("BGMPlayerDynamic", "Can't find player SDK");
            return false;
        }
        String versionStr = (String) PlayerReflection.invoke(null,
                "com.aliyun.player.AliPlayerFactory",
                "getSdkVersion");
        Log.i("BGMPlayerDynamic", "player SDK version = " + versionStr);
        String minVersion = "5.4.1";
        // A negative comparison result throws, so construction fails instead of running on a
        // version older than 5.4.1. For example, "5.3.0" throws and "5.4.1" passes.
        if (VersionUtils.compareVersion(versionStr, minVersion) < 0) {
            String errorMsg = "Please use [" + minVersion + "+] " +
                    "version of AliPlayer SDK, current is using:" +
                    versionStr;
            throw new RuntimeException(errorMsg);
        }
        return true;
    }

    @Override
    public long getDuration() {
        if (player == null) {
            return 0;
        }
        // The Object result is cast to Long and unboxed, so the reflective call has to return a
        // Long.
        return (long) PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "getDuration");
    }

    @Override
    public void pause() {
        if (player == null) {
            return;
        }
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "pause");
    }

    @Override
    public void prepare() {
        if (player == null) {
            return;
        }
        // Every prepare call first mutes the player, so its own audio output is silenced.
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "setMute",
                boolean.class, true);
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "prepare");
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        if (player == null) {
            return;
        }
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "setAutoPlay",
                boolean.class, autoPlay);
    }

    @Override
    public void setLoop(boolean loop) {
        if (player == null) {
            return;
        }
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "setLoop",
                boolean.class, loop);
    }

    @Override
    public void start() {
        if (player == null) {
            return;
        }
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "start");
    }

    @Override
    public void stop() {
        if (player == null) {
            return;
        }
        PlayerReflection.invoke(player,
                "com.aliyun.player.AliPlayer",
                "stop");
    }
}
