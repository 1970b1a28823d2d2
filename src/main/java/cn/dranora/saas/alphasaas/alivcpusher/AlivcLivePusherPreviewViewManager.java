/*
 * Exposes AlivcLivePusherPreviewView to JS as an empty FrameLayout, which the pusher module's
 * startPreview and attachRemoteView find by tag and fill with a render surface.
 */
package cn.dranora.saas.alphasaas.alivcpusher;

import android.widget.FrameLayout;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class AlivcLivePusherPreviewViewManager extends SimpleViewManager<FrameLayout> {
    static final String REACT_CLASS = "AlivcLivePusherPreviewView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        return new FrameLayout(reactContext);
    }
}
