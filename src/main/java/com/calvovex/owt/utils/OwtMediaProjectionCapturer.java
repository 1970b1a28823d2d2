/*
 * Captures the screen through WebRTC's screen capturer, but with a MediaProjection supplied by the
 * caller instead of one obtained from a permission intent. The constructor only stores the
 * projection and the advertised size. startCapture then writes the projection and size into the
 * parent's private fields by reflection and repeats the parent's start sequence, so the parent
 * must already hold its texture helper and observer. When no projection was supplied, the parent's
 * own startCapture runs unchanged.
 */
package com.calvovex.owt.utils;

import android.media.projection.MediaProjection;

import com.calvovex.owt.base.Stream;
import com.calvovex.owt.base.VideoCapturer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.webrtc.CapturerObserver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;

/**
 * 使用外部传入的MediaProjection实例进行屏幕采集
 * 基于ScreenCapturerAndroid，通过反射设置MediaProjection以避免重复获取
 */
public class OwtMediaProjectionCapturer extends ScreenCapturerAndroid implements VideoCapturer {
    /**
     * Size reported by getWidth and getHeight; the size actually captured is whatever startCapture
     * receives.
     */
    private final int width;
    private final int height;

    /**
     * When null, startCapture defers entirely to the parent.
     */
    private MediaProjection externalMediaProjection;

    /**
     * 创建一个使用外部MediaProjection实例的屏幕捕获器
     * @param mediaProjection 外部创建的MediaProjection实例
     * @param width 视频宽度
     * @param height 视频高度
     * @param mediaProjectionCallback MediaProjection回调
     */
    public OwtMediaProjectionCapturer(
            MediaProjection mediaProjection,
            int width,
            int height,
            MediaProjection.Callback mediaProjectionCallback) {
        // 传入null作为intent，因为我们将使用外部MediaProjection
        super(null, mediaProjectionCallback);
        this.width = width;
        this.height = height;
        this.externalMediaProjection = mediaProjection;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public synchronized void startCapture(int width, int height, int fps) {
        if (externalMediaProjection == null) {
            // 如果没有外部MediaProjection，使用原始逻辑
            try {
                super.startCapture(width, height, fps);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }

        try {
            // 使用反射访问父类的内部字段和方法

            // 1. 检查未销毁状态
            Method checkNotDisposed = ScreenCapturerAndroid.class.getDeclaredMethod("checkNotDisposed");
            checkNotDisposed.setAccessible(true);
            // If the capturer was already disposed, the invoked check throws, and that failure
            // ends up wrapped in the catch below.
            checkNotDisposed.invoke(this);

            // 2. 设置字段值
            setField("width", width);
            setField("height", height);
            // These must be set before createVirtualDisplay, which builds the display from the
            // parent's width, height and mediaProjection fields.
            setField("mediaProjection", externalMediaProjection);

            // 3. 注册回调
            Object callback = getField("mediaProjectionCallback");
            SurfaceTextureHelper helper =  (SurfaceTextureHelper)getField("surfaceTextureHelper");
            // Projection callbacks are delivered on the texture helper's handler thread; if the
            // helper is null, the resulting NullPointerException is wrapped below.
            externalMediaProjection.registerCallback((MediaProjection.Callback) callback,helper.getHandler());

            // 4. 创建虚拟显示
            Method createVirtualDisplay = ScreenCapturerAndroid.class.getDeclaredMethod("createVirtualDisplay");
            createVirtualDisplay.setAccessible(true);
            createVirtualDisplay.invoke(this);

            // 5. 通知观察者并开始监听
            CapturerObserver capturerObserver = (CapturerObserver)getField("capturerObserver");
            capturerObserver.onCapturerStarted(true);
            // The observer is told capture has started before the helper begins delivering frames
            // to this capturer.
            helper.startListening(this);

        } catch (Exception e) {
            // Any reflection failure, such as a private member that no longer exists under the
            // expected name, or an exception thrown inside an invoked method, surfaces here as a
            // RuntimeException.
            throw new RuntimeException("Failed to start screen capture with external MediaProjection", e);
        }
    }

    /**
     * 通过反射设置字段值
     */
    private void setField(String fieldName, Object value) throws Exception {
        // Looks the field up on ScreenCapturerAndroid itself, because getDeclaredField does not
        // search superclasses, and so this reaches the parent's width and height rather than this
        // subclass's own fields.
        Field field = ScreenCapturerAndroid.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(this, value);
    }

    /**
     * 通过反射获取字段值
     */
    private Object getField(String fieldName) throws Exception {
        Field field = ScreenCapturerAndroid.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(this);
    }

    @Override
    public Stream.StreamSourceInfo.VideoSourceInfo getVideoSource() {
        return Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST;
    }

    @Override
    public int getFps() {
        // Fixed rate, independent of the fps passed to startCapture.
        return 15;
    }
}
