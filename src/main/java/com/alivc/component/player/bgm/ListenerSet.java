/*
 * Builds, at runtime, java.lang.reflect.Proxy objects for the player SDK's nested listener
 * interfaces, found by name, so the SDK doesn't need to be on the build path. Each get method
 * hands a Handler lambda to make, which wraps it in a proxy and pairs the proxy with its interface
 * type, so the caller can find the setter that takes that type. Values are read from the SDK's
 * beans through PlayerReflection.invoke or by public field name. setListenerHandle does nothing
 * but pass a handle to BGMPlayerEventJNI.
 */
package com.alivc.component.player.bgm;

import android.util.Log;

import com.alivc.component.player.BGMPlayerEventJNI;

import java.lang.reflect.Proxy;

/**
 * The info, state, error and render frame listeners AliPlayerAdapter sets on the player, made at
 * runtime as proxies of the player SDK's listener types. They hand what the player reports to
 * BGMPlayerEventJNI: the play position, the player's state codes, errors and its audio frames.
 */
final class ListenerSet {
    private static final String TAG = "BGMPlayerDynamic";
    /**
     * The "$" gives the binary name of a nested type, so make builds names such as
     * "com.aliyun.player.IPlayer$OnInfoListener" for Class.forName.
     */
    private static final String LISTENERS = "com.aliyun.player.IPlayer$";
    private static final String INFO_BEAN = "com.aliyun.player.bean.InfoBean";
    private static final String ERROR_INFO = "com.aliyun.player.bean.ErrorInfo";

    /**
     * Lets the lambdas throw checked reflection exceptions; the proxy in make catches and logs any
     * Exception, so a failed callback never reaches the player.
     */
    private interface Handler {
        void handle(Object arg) throws Exception;
    }

    ListenerPair getInfoListener() {
        return make("OnInfoListener", info -> {
            Object code = PlayerReflection.invoke(info, INFO_BEAN, "getCode");
            // Only the position update is forwarded and every other info code is dropped; the code
            // object is compared through toString, so its type never has to be linked here.
            if (code != null && "CurrentPosition".equals(code.toString())) {
                // The cast unboxes through Long, so a null from a failed invoke throws
                // NullPointerException, which the proxy then logs.
                BGMPlayerEventJNI.onPlayProgressEvent(
                        (long) PlayerReflection.invoke(info, INFO_BEAN, "getExtraValue"));
            }
        });
    }

    ListenerPair getStateChangedListener() {
        return make("OnStateChangedListener",
                newState -> BGMPlayerEventJNI.onStateChangedEvent((int) newState));
    }

    /** The player's error code goes out by name, in place of a stack. */
    ListenerPair getErrorListener() {
        // getCode's result goes through String.valueOf, so a failed lookup arrives as the text
        // "null" rather than a null reference.
        return make("OnErrorListener", error -> BGMPlayerEventJNI.onErrorEvent(-1,
                (String) PlayerReflection.invoke(error, ERROR_INFO, "getMsg"),
                String.valueOf(PlayerReflection.invoke(error, ERROR_INFO, "getCode"))));
    }

    ListenerPair getRenderFrameCallback() {
        // Each value is read as a public field by name; a missing field throws
        // NoSuchFieldException and the whole frame is logged and dropped.
        return make("OnRenderFrameCallback", frame -> BGMPlayerEventJNI.onRenderAudioFrameEvent(
                (byte[][]) field(frame, "audioData"), (long) field(frame, "pts"),
                (int) field(frame, "audioFormat"), (int) field(frame, "samples"),
                (int) field(frame, "channels"), (int) field(frame, "sampleRate")));
    }

    void setListenerHandle(long handle) {
        BGMPlayerEventJNI.setListenerHandler(handle);
    }

    /**
     * getField finds only public fields, though inherited ones count.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        return target.getClass().getField(name).get(target);
    }

    /**
     * Returns a pair whose listenerClass is the interface the proxy implements.
     */
    private static ListenerPair make(String name, Handler handler) {
        Class<?> type;
        try {
            type = Class.forName(LISTENERS + name);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Can't find " + name, e);
            // When the SDK type is absent, both fields of the pair are null.
            return new ListenerPair(null, null);
        }
        // The interface's own class loader is used, so the proxy class can see the SDK type.
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                (proxy, method, args) -> {
                    // Object's own methods, such as hashCode and toString, run on the handler
                    // object and don't reach handle, which reads args[0] and would fail on a call
                    // with no arguments.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(handler, args);
                    }
                    try {
                        // Only the first callback argument reaches the handler.
                        handler.handle(args[0]);
                    } catch (Exception e) {
                        Log.e(TAG, name + " failed", e);
                    }
                    // A callback declared to return boolean gets true; a void one gets null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        return new ListenerPair(type, listener);
    }
}
