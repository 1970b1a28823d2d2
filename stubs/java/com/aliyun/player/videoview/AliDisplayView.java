/*
 * Stand-in for the Aliyun player SDK's AliDisplayView (a closed native player): a frame that adds
 * its render view, of the preferred kind, once the UI thread gets to it.
 */
package com.aliyun.player.videoview;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;

public class AliDisplayView extends FrameLayout {
    public enum DisplayViewType { SurfaceView, TextureView }

    public AliDisplayView(Context context) {
        super(context);
    }

    public void setPreferDisplayView(DisplayViewType type) {
        post(() -> {
            removeAllViews();
            addView(type == DisplayViewType.SurfaceView
                ? new SurfaceView(getContext())
                : new TextureView(getContext()),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        });
    }
}
