/*
 * Listener for stream results from the calvovex RTC and OWT conference libraries. It covers
 * subscribe and unsubscribe, mute and unmute of local audio and video and of remote audio, stream
 * statistics, stream add, end and update, camera and screen publishing, and resolution switches.
 * Every method has an empty default body, so an implementer overrides only the results it needs
 * and the rest are ignored. Most operations come as a Success/Failed pair, and each failure passes
 * its error code and message as strings.
 */
package com.gensee.cloudsdk.callback;

import com.calvovex.owt.conference.RemoteStream;
import com.calvovex.rtc.bean.RemoteStreamWrapper;
import com.calvovex.rtc.bean.StreamContain;
import com.calvovex.rtc.internal.VideoSourceType;
import com.calvovex.rtc.signal.EventSignalInfo;

public interface GSStreamEvent {

    /**
     * On success the subscribed RemoteStream is handed over with the requestId, so the caller can
     * tell which subscribe call it answers.
     */
    default void onSubscribeSuccess(RemoteStream remoteStream, String requestId){}
    default void onSubscribeFailed(String requestId, String errorCode, String errorMsg){}

    default void unSubscribeSuccess(String requestId){}
    default void unSubscribeFailed(String requestId, String errorCode, String errorMsg){}

    /**
     * Local mute and unmute results name no stream; the success callbacks take no arguments.
     */
    default void muteLocalAudioStreamSuccess(){}
    default void muteLocalAudioStreamFailed(String errorCode, String errorMsg){}

    default void unmuteLocalAudioStreamSuccess(){}
    default void unmuteLocalAudioStreamFailed(String errorCode, String errorMsg){}

    default void muteLocalVideoStreamSuccess(){}
    default void muteLocalVideoStreamFailed(String errorCode, String errorMsg){}

    default void unmuteLocalVideoStreamSuccess(){}
    default void unmuteLocalVideoStreamFailed(String errorCode, String errorMsg){}

    default void muteRemoteAudioStreamSuccess(String streamId){}
    /**
     * @param traceId 也就是streamId
     */
    default void muteRemoteAudioStreamFailed(String traceId, String errorCode, String errorMsg){}

    default void unmuteRemoteAudioStreamSuccess(String streamId){}
    /**
     * @param traceId 也就是streamId
     */
    default void unmuteRemoteAudioStreamFailed(String traceId, String errorCode, String errorMsg){}

    /**
     * Remote statistics are matched to their request by requestId.
     */
    default void getStreamStatsSuccess( String requestId, EventSignalInfo eventSignalInfo){}
    default void getStreamStatsFailed( String requestId,String errorCode,String errorMsg){}

    /**
     * Local statistics are keyed by VideoSourceType rather than by a request id.
     */
    default void getLocalStreamStatsSuccess(VideoSourceType videoSourceType, EventSignalInfo eventSignalInfo){}
    default void getLocalStreamStatsFailed(VideoSourceType videoSourceType, String errorCode,String errorMsg){}

    default void onStreamAdd(RemoteStreamWrapper streamWrapper){}
    default void onStreamEnded(RemoteStreamWrapper streamWrapper){}

    /**
     * hasAudio is a boxed Boolean and may be null, so unboxing it without a check can throw a
     * NullPointerException.
     */
    default void onStreamUpdate(String requestId, StreamContain streamContain, Boolean hasAudio, String stringId){}

    default void onPublishCameraSuccess(String requestId){}
    default void onPublishCameraFailed(String errorCode,String errorMsg){}

    default void onSwitchResolutionSuccess(String requestId){}
    default void onSwitchResolutionFailed(String requestId, String errorCode, String errorMsg){}

    /**
     * Unlike camera publishing, screen-capture success carries no request id.
     */
    default void publishScreenCaptureSuccess(){}
    default void publishScreenCaptureFailed(String errorCode,String errorMsg){}
}
