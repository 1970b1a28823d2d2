/*
 * Stream module contract. Remote streams are addressed by YBStreamType when setting a renderer, a
 * resolution or channel options. Capture, publish configuration, local stats and quality mode are
 * addressed by VideoSourceType. Local and remote audio and video can each be muted on their own.
 */
package com.gensee.cloudsdk.stream;

import android.content.Context;

import com.calvovex.rtc.bean.ChannelMediaOptions;
import com.calvovex.rtc.internal.LocalStreamConfiguration;
import com.calvovex.rtc.internal.RESOLUTION;
import com.calvovex.rtc.internal.VideoQuality;
import com.calvovex.rtc.internal.VideoSourceType;

import org.webrtc.SurfaceViewRenderer;

/**
 * 音视频流：远端流的渲染与订阅，本地流的采集、发布和静音
 */
public interface IGSStreamApi {

    void setStreamRender(YBStreamType streamType, SurfaceViewRenderer renderer);

    void setStreamResolution(YBStreamType streamType, RESOLUTION resolution);

    void setStreamChannelOptions(YBStreamType streamType, ChannelMediaOptions channelMediaOptions);

    /**
     * The video wall calls take no stream argument; the wall stream is the YB_STREAM_TYPE_WALL
     * target of the setters above.
     */
    void openVideoWall();

    void closeVideoWall();

    void startCapture(VideoSourceType videoSourceType);

    void stopCapture(VideoSourceType videoSourceType);

    void resetPublishConfiguration(VideoSourceType videoSourceType, LocalStreamConfiguration localStreamConfiguration);

    void unmuteLocalAudioStream();

    void unmuteLocalVideoStream();

    void muteLocalAudioStream();

    void muteLocalVideoStream();

    void muteRemoteAudioStream(String streamID);

    void unmuteRemoteAudioStream(String streamID);

    /**
     * Remote audio uses a mute and unmute pair keyed by stream id, while remote video uses this
     * single call with a Boolean flag.
     */
    void muteRemoteVideoStream(String streamID, Boolean mute);

    /**
     * Screen capture takes a Context, two caller-supplied texts and its own
     * LocalStreamConfiguration; stopping it needs a Context again.
     */
    void startScreenCapture(Context context, String closeScreenTxt, String backToTheClassroomTxt, LocalStreamConfiguration streamConfiguration);

    void stopScreenCapture(Context context);

    void publish(VideoSourceType sourceType, LocalStreamConfiguration localStreamConfiguration);

    void unPublishLocal();

    void switchCamera();

    void getLocalStreamStats(VideoSourceType type);

    void getLiveStreamStats();

    void getStreamStats(String streamId);

    /**
     * attachLocal takes only a renderer, unlike the capture calls that name a VideoSourceType.
     */
    void attachLocal(SurfaceViewRenderer renderer);

    void setMode(VideoSourceType type, VideoQuality videoQuality);
}
