/*
 * Stand-in for WebRTC's SurfaceViewRenderer (org.webrtc, a native library): a plain SurfaceView
 * that takes frames as a VideoSink and reports them through its RendererEvents. Mirroring flips
 * the view horizontally.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * No frame is drawn. Scaling type and hardware scaler are only stored, while WebRTC's class uses
 * them to measure the view and size its surface, and mirrors in its GL drawing rather than by
 * flipping the view.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private RendererCommon.RendererEvents rendererEvents;
  private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
  private boolean hardwareScaler;
  private boolean initialized;
  private int frameWidth;
  private int frameHeight;
  private int frameRotation;
  private boolean firstFrameRendered;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    if (initialized) throw new IllegalStateException("Already initialized");
    this.rendererEvents = rendererEvents;
    initialized = true;
  }

  public void release() {
    initialized = false;
    rendererEvents = null;
    firstFrameRendered = false;
  }

  public void setMirror(boolean mirror) {
    setScaleX(mirror ? -1f : 1f);
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
  }

  public void setEnableHardwareScaler(boolean enabled) {
    hardwareScaler = enabled;
  }

  @Override
  public void onFrame(VideoFrame frame) {
    RendererCommon.RendererEvents events = rendererEvents;
    if (!initialized) return;
    if (!firstFrameRendered) {
      firstFrameRendered = true;
      if (events != null) events.onFirstFrameRendered();
    }
    if (frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight
        || frame.getRotation() != frameRotation) {
      frameWidth = frame.getRotatedWidth();
      frameHeight = frame.getRotatedHeight();
      frameRotation = frame.getRotation();
      if (events != null) events.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
    }
  }
}
