/*
 * Exposes a WebRTC SurfaceViewRenderer to React Native as the native component "GSCloudVideoView".
 * Each instance fits video inside its bounds, starts unmirrored and stays below other views. A
 * "mirror" prop can flip it from JS, and the renderer is released when React drops the view.
 */
package cn.dranora.saas.alphasaas.gscloud;

import android.util.Log;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class GSCloudVideoViewManager extends SimpleViewManager<SurfaceViewRenderer> {
    /**
     * Serves both as the component name returned by getName and as the log tag in
     * onDropViewInstance.
     */
    public static final String REACT_CLASS = "GSCloudVideoView";

    @Override
    protected SurfaceViewRenderer createViewInstance(ThemedReactContext reactContext) {
        SurfaceViewRenderer surfaceViewRenderer;

        surfaceViewRenderer = new SurfaceViewRenderer(reactContext);
        // 启用硬件缩放器
        surfaceViewRenderer.setEnableHardwareScaler(true);

        // 设置缩放模式为自适应，保持视频宽高比
        surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        
        // 默认不镜像
        surfaceViewRenderer.setMirror(false);

        // 确保不在高层级显示，避免遮挡其他元素
        surfaceViewRenderer.setZOrderOnTop(false);

        // 不作为媒体覆盖层显示
        surfaceViewRenderer.setZOrderMediaOverlay(false);

        return surfaceViewRenderer;
    }

    /**
     * Release errors are caught so that super.onDropViewInstance still runs. An
     * IllegalStateException is logged as a warning and any other Throwable is dropped silently.
     */
    @Override
    public void onDropViewInstance(SurfaceViewRenderer view) {
        try {
            // 通过SurfaceViewRenderer的release方法释放资源
            view.release();
        } catch (IllegalStateException e) {
            Log.w(REACT_CLASS, "Error releasing renderer: " + e.getMessage());
        } catch (Throwable e) {
            // ignore cleanup errors
        }
        super.onDropViewInstance(view);
    }

    /**
     * defaultBoolean means that removing the prop on the JS side calls this with false, which
     * un-mirrors the view.
     */
    @ReactProp(name = "mirror", defaultBoolean = false)
    public void setMirror(SurfaceViewRenderer view, boolean mirror) {
        view.setMirror(mirror);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
