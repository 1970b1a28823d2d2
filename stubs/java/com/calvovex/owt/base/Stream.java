/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK).
 * A stream hands its video frames to the sinks attached to it. */
package com.calvovex.owt.base;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Stream {
  public static class StreamSourceInfo {
    public enum VideoSourceInfo { CAMERA, SCREEN_CAST, MIXED }

    public final VideoSourceInfo videoSourceInfo;

    public StreamSourceInfo(VideoSourceInfo videoSourceInfo) {
      this.videoSourceInfo = videoSourceInfo;
    }
  }

  protected String id;
  private final transient List<VideoSink> sinks = new CopyOnWriteArrayList<>();

  public String id() {
    return id;
  }

  public void attach(VideoSink sink) {
    if (sink != null && !sinks.contains(sink)) sinks.add(sink);
  }

  protected void render(VideoFrame frame) {
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }
}
