/*
 * Stand-in for the Aliyun RTC SDK's AliRtcEngine (a closed native RTC engine), with only the members
 * the app calls. It keeps the state it is given and runs its channels inside this process: engines
 * joined to the same channel id are each other's remote users, and each one's listeners hear what
 * the others do (join result, tracks published, mic muted, user gone, replaced by the same user).
 * Render views show what the engine's state says they show. Listeners are called on the main
 * looper, after the call that caused them has returned.
 */
package com.alivc.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AliRtcEngine {
    public enum AliRTCSdkChannelProfile { AliRTCSdkCommunication, AliRTCSdkInteractiveLive }

    public enum AliRTCSdkClientRole { AliRTCSdkInteractive, AliRTCSdkLive }

    public enum AliRtcAudioProfile { AliRtcEngineHighQualityMode }

    public enum AliRtcAudioScenario { AliRtcSceneMusicMode }

    public enum AliRtcCapturePipelineScaleMode { AliRtcCapturePipelineScaleModePost }

    public enum AliRtcVideoEncoderOrientationMode { AliRtcVideoEncoderOrientationModeAdaptive }

    public enum AliRtcVideoTrack { AliRtcVideoTrackNo, AliRtcVideoTrackCamera, AliRtcVideoTrackScreen }

    public enum AliRtcAudioTrack { AliRtcAudioTrackNo, AliRtcAudioTrackMic }

    public enum AliRtcRenderMode { AliRtcRenderModeAuto, AliRtcRenderModeFill }

    public enum AliRtcMuteLocalAudioMode { AliRtcMuteOnlyMicAudioMode }

    public enum AliRtcUserOfflineReason { AliRtcUserOfflineQuit }

    public static class AliRtcVideoCanvas {
        public View view;
        public AliRtcRenderMode renderMode = AliRtcRenderMode.AliRtcRenderModeAuto;
    }

    public static class AliRtcVideoDimensions {
        public int width;
        public int height;

        public AliRtcVideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class AliRtcVideoEncoderConfiguration {
        public AliRtcVideoDimensions dimensions;
        public int frameRate;
        public int bitrate;
        public int keyFrameInterval;
        public AliRtcVideoEncoderOrientationMode orientationMode;
    }

    /** A view the engine renders into; rendering() tells what it shows now, or null. */
    public static class RenderSurfaceView extends SurfaceView {
        private final AliRtcEngine engine;

        RenderSurfaceView(Context context, AliRtcEngine engine) {
            super(context);
            this.engine = engine;
        }

        public String rendering() {
            return engine.renderingOn(this);
        }
    }

    private static final int ERR_PARAM = -1;
    private static final int ERR_STATE = -2;
    /** onBye code: the same user id joined the channel from another engine. */
    private static final int BYE_REPLACED = 1;
    /** channel id -> user id -> engine */
    private static final Map<String, Map<String, AliRtcEngine>> CHANNELS = new HashMap<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AliRtcEngineEventListener eventListener;
    private AliRtcEngineNotify notify;
    private AliRTCSdkChannelProfile channelProfile = AliRTCSdkChannelProfile.AliRTCSdkCommunication;
    private AliRTCSdkClientRole clientRole = AliRTCSdkClientRole.AliRTCSdkLive;
    private AliRtcAudioProfile audioProfile;
    private AliRtcAudioScenario audioScenario;
    private AliRtcCapturePipelineScaleMode scaleMode;
    private AliRtcVideoEncoderConfiguration encoderConfiguration;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    private boolean subscribeAudio = true;
    private boolean subscribeVideo = true;
    private boolean micMuted;
    private boolean remoteAudioMuted;
    private boolean previewing;
    private boolean destroyed;
    private String channelId;
    private String userId;
    private String userName;
    private final Map<AliRtcVideoTrack, AliRtcVideoCanvas> localCanvases = new HashMap<>();
    /** "userId/track" -> canvas */
    private final Map<String, AliRtcVideoCanvas> remoteCanvases = new LinkedHashMap<>();

    private AliRtcEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The SDK hands out one shared engine until it is destroyed. This stub builds a new engine on
     * every call, which lets several engines in one process join the same channel as separate
     * users.
     */
    public static AliRtcEngine getInstance(Context context) {
        return new AliRtcEngine(context);
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        eventListener = listener;
    }

    public void setRtcEngineNotify(AliRtcEngineNotify listener) {
        notify = listener;
    }

    public void setChannelProfile(AliRTCSdkChannelProfile profile) {
        channelProfile = profile;
    }

    public void setClientRole(AliRTCSdkClientRole role) {
        AliRtcAudioTrack audio = audioTrack();
        AliRtcVideoTrack video = videoTrack();
        clientRole = role;
        announceTracksIfChanged(audio, video);
    }

    /**
     * The audio profile and scenario, the scale mode and the encoder configuration are only stored
     * here and nothing reads them. The SDK applies them to capture and encoding.
     */
    public void setAudioProfile(AliRtcAudioProfile profile, AliRtcAudioScenario scenario) {
        audioProfile = profile;
        audioScenario = scenario;
    }

    public void setCapturePipelineScaleMode(AliRtcCapturePipelineScaleMode mode) {
        scaleMode = mode;
    }

    public void setVideoEncoderConfiguration(AliRtcVideoEncoderConfiguration configuration) {
        encoderConfiguration = configuration;
    }

    public void publishLocalAudioStream(boolean enabled) {
        AliRtcAudioTrack audio = audioTrack();
        publishAudio = enabled;
        announceTracksIfChanged(audio, videoTrack());
    }

    public void publishLocalVideoStream(boolean enabled) {
        AliRtcVideoTrack video = videoTrack();
        publishVideo = enabled;
        announceTracksIfChanged(audioTrack(), video);
    }

    public void setDefaultSubscribeAllRemoteAudioStreams(boolean sub) {
        subscribeAudio = sub;
    }

    public void subscribeAllRemoteAudioStreams(boolean sub) {
        subscribeAudio = sub;
    }

    public void setDefaultSubscribeAllRemoteVideoStreams(boolean sub) {
        subscribeVideo = sub;
    }

    public void subscribeAllRemoteVideoStreams(boolean sub) {
        subscribeVideo = sub;
    }

    public int joinChannel(String token, String channelId, String userId, String userName) {
        if (destroyed || this.channelId != null) {
            return ERR_STATE;
        }
        // The token is only checked for being empty, never validated, and the join result reported
        // to the listener is always 0. The SDK reports a join failure for a token the service
        // rejects.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(userId)) {
            return ERR_PARAM;
        }
        long start = SystemClock.elapsedRealtime();
        List<AliRtcEngine> others;
        AliRtcEngine replaced;
        synchronized (CHANNELS) {
            Map<String, AliRtcEngine> members = CHANNELS.get(channelId);
            if (members == null) {
                members = new LinkedHashMap<>();
                CHANNELS.put(channelId, members);
            }
            replaced = members.remove(userId);
            others = new ArrayList<>(members.values());
            members.put(userId, this);
            this.channelId = channelId;
            this.userId = userId;
            this.userName = userName;
        }
        if (replaced != null) {
            replaced.channelId = null;
            replaced.post(() -> {
                if (replaced.notify != null) replaced.notify.onBye(BYE_REPLACED);
            });
        }
        post(() -> {
            if (eventListener != null) {
                eventListener.onJoinChannelResult(0, channelId, userId, (int) (SystemClock.elapsedRealtime() - start));
            }
        });
        for (AliRtcEngine other : others) {
            if (other.hasTracks()) tellAboutTracks(this, other);
        }
        if (hasTracks()) {
            for (AliRtcEngine other : others) tellAboutTracks(other, this);
        }
        return 0;
    }

    public int leaveChannel() {
        List<AliRtcEngine> others = leave();
        if (others == null) {
            return ERR_STATE;
        }
        String uid = userId;
        for (AliRtcEngine other : others) {
            other.post(() -> {
                if (other.notify != null) other.notify.onRemoteUserOffLineNotify(uid, AliRtcUserOfflineReason.AliRtcUserOfflineQuit);
            });
        }
        return 0;
    }

    public void destroy() {
        if (channelId != null) {
            leaveChannel();
        }
        previewing = false;
        destroyed = true;
        localCanvases.clear();
        remoteCanvases.clear();
    }

    public SurfaceView createRenderSurfaceView(Context context) {
        return new RenderSurfaceView(context, this);
    }

    public int setLocalViewConfig(AliRtcVideoCanvas canvas, AliRtcVideoTrack track) {
        if (track != AliRtcVideoTrack.AliRtcVideoTrackCamera && track != AliRtcVideoTrack.AliRtcVideoTrackScreen) {
            return ERR_PARAM;
        }
        if (canvas == null) {
            localCanvases.remove(track);
        } else {
            localCanvases.put(track, canvas);
        }
        return 0;
    }

    public int startPreview() {
        if (destroyed) {
            return ERR_STATE;
        }
        // No camera is opened and no frames are captured. Previewing is only a flag, read by
        // renderingOn to decide whether a local camera canvas shows "local camera".
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int setRemoteViewConfig(AliRtcVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        if (TextUtils.isEmpty(uid) || (track != AliRtcVideoTrack.AliRtcVideoTrackCamera && track != AliRtcVideoTrack.AliRtcVideoTrackScreen)) {
            return ERR_PARAM;
        }
        if (canvas == null) {
            remoteCanvases.remove(uid + "/" + track);
        } else {
            remoteCanvases.put(uid + "/" + track, canvas);
        }
        return 0;
    }

    public int muteLocalMic(boolean mute, AliRtcMuteLocalAudioMode mode) {
        if (mode == null) {
            return ERR_PARAM;
        }
        boolean changed = micMuted != mute;
        micMuted = mute;
        if (changed && audioTrack() == AliRtcAudioTrack.AliRtcAudioTrackMic) {
            String uid = userId;
            for (AliRtcEngine other : others()) {
                other.post(() -> {
                    if (other.notify != null) other.notify.onUserAudioMuted(uid, mute);
                });
            }
        }
        return 0;
    }

    /**
     * The SDK routes audio through its own engine. This stub switches the system speakerphone
     * directly and fails only when no AudioManager service is available.
     */
    public int enableSpeakerphone(boolean enable) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return ERR_STATE;
        }
        audioManager.setSpeakerphoneOn(enable);
        return 0;
    }

    public int muteAllRemoteAudioPlaying(boolean mute) {
        remoteAudioMuted = mute;
        return 0;
    }

    /** The remote users whose audio this engine plays now. */
    public List<String> playingRemoteAudio() {
        List<String> playing = new ArrayList<>();
        if (remoteAudioMuted || !subscribeAudio) {
            return playing;
        }
        for (AliRtcEngine other : others()) {
            if (other.audioTrack() == AliRtcAudioTrack.AliRtcAudioTrackMic && !other.micMuted) playing.add(other.userId);
        }
        return playing;
    }

    private String renderingOn(View view) {
        if (destroyed) {
            return null;
        }
        for (Map.Entry<AliRtcVideoTrack, AliRtcVideoCanvas> entry : localCanvases.entrySet()) {
            if (entry.getValue().view == view && previewing && entry.getKey() == AliRtcVideoTrack.AliRtcVideoTrackCamera) {
                return "local camera";
            }
        }
        if (!subscribeVideo) {
            return null;
        }
        for (AliRtcEngine other : others()) {
            AliRtcVideoCanvas canvas = remoteCanvases.get(other.userId + "/" + other.videoTrack());
            if (canvas != null && canvas.view == view) {
                return "remote " + other.userId + " camera";
            }
        }
        return null;
    }

    /** Leaves the channel; the members left behind, or null when not in a channel. */
    private List<AliRtcEngine> leave() {
        synchronized (CHANNELS) {
            Map<String, AliRtcEngine> members = channelId == null ? null : CHANNELS.get(channelId);
            if (members == null || members.get(userId) != this) {
                channelId = null;
                return null;
            }
            members.remove(userId);
            if (members.isEmpty()) CHANNELS.remove(channelId);
            channelId = null;
            return new ArrayList<>(members.values());
        }
    }

    private List<AliRtcEngine> others() {
        synchronized (CHANNELS) {
            Map<String, AliRtcEngine> members = channelId == null ? null : CHANNELS.get(channelId);
            List<AliRtcEngine> others = new ArrayList<>();
            if (members != null && members.get(userId) == this) {
                for (AliRtcEngine member : members.values()) {
                    if (member != this) others.add(member);
                }
            }
            return others;
        }
    }

    private boolean canPublish() {
        return channelProfile == AliRTCSdkChannelProfile.AliRTCSdkCommunication || clientRole == AliRTCSdkClientRole.AliRTCSdkInteractive;
    }

    private AliRtcAudioTrack audioTrack() {
        return publishAudio && canPublish() ? AliRtcAudioTrack.AliRtcAudioTrackMic : AliRtcAudioTrack.AliRtcAudioTrackNo;
    }

    private AliRtcVideoTrack videoTrack() {
        return publishVideo && canPublish() ? AliRtcVideoTrack.AliRtcVideoTrackCamera : AliRtcVideoTrack.AliRtcVideoTrackNo;
    }

    private boolean hasTracks() {
        return audioTrack() != AliRtcAudioTrack.AliRtcAudioTrackNo || videoTrack() != AliRtcVideoTrack.AliRtcVideoTrackNo;
    }

    /** Tells the others of the channel which tracks this engine publishes, when they changed. */
    private void announceTracksIfChanged(AliRtcAudioTrack audioBefore, AliRtcVideoTrack videoBefore) {
        if (audioTrack() == audioBefore && videoTrack() == videoBefore) {
            return;
        }
        for (AliRtcEngine other : others()) tellAboutTracks(other, this);
    }

    private static void tellAboutTracks(AliRtcEngine listener, AliRtcEngine publisher) {
        String uid = publisher.userId;
        AliRtcAudioTrack audio = publisher.audioTrack();
        AliRtcVideoTrack video = publisher.videoTrack();
        listener.post(() -> {
            if (listener.notify != null) listener.notify.onRemoteTrackAvailableNotify(uid, audio, video);
        });
    }

    private void post(Runnable runnable) {
        handler.post(() -> {
            if (!destroyed) runnable.run();
        });
    }
}
