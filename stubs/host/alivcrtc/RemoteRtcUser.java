/*
 * Part of the stand-in for the Aliyun RTC engine (stubs/java/com/alivc/rtc): the other users of a
 * channel. Each remote user is a second AliRtcEngine joined to the same channel in this process, so
 * what it does reaches the app's engine as it would through the RTC service. Runs and tests drive
 * it, the console with lines such as `static alivcrtc.RemoteRtcUser.join ["c1", "u2", true, true]`;
 * seen(user) lists what that user's engine heard from the others.
 */
package alivcrtc;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineNotify;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RemoteRtcUser {
  private static final Map<String, AliRtcEngine> ENGINES = new HashMap<>();
  private static final Map<String, List<String>> SEEN = new HashMap<>();

  private RemoteRtcUser() {
  }

  /** Joins userId to channelId, publishing what audio and video say; returns joinChannel's code. */
  public static synchronized int join(String channelId, String userId, boolean audio, boolean video) {
    AliRtcEngine engine = AliRtcEngine.getInstance(RuntimeEnvironment.getApplication());
    List<String> seen = new ArrayList<>();
    engine.setRtcEngineNotify(new AliRtcEngineNotify() {
      @Override
      public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack videoTrack) {
        seen.add("track " + uid + " " + audioTrack + " " + videoTrack);
      }

      @Override
      public void onRemoteUserOffLineNotify(String uid, AliRtcEngine.AliRtcUserOfflineReason reason) {
        seen.add("offline " + uid);
      }

      @Override
      public void onUserAudioMuted(String uid, boolean isMute) {
        seen.add("audioMuted " + uid + " " + isMute);
      }

      @Override
      public void onBye(int code) {
        seen.add("bye " + code);
      }
    });
    engine.publishLocalAudioStream(audio);
    engine.publishLocalVideoStream(video);
    int ret = engine.joinChannel("token-" + userId, channelId, userId, userId);
    if (ret == 0) {
      ENGINES.put(userId, engine);
      SEEN.put(userId, seen);
    }
    return ret;
  }

  public static synchronized void publish(String userId, boolean audio, boolean video) {
    ENGINES.get(userId).publishLocalAudioStream(audio);
    ENGINES.get(userId).publishLocalVideoStream(video);
  }

  public static synchronized int muteMic(String userId, boolean muted) {
    return ENGINES.get(userId).muteLocalMic(muted, AliRtcEngine.AliRtcMuteLocalAudioMode.AliRtcMuteOnlyMicAudioMode);
  }

  /** Leaves the channel and ends that user's engine. */
  public static synchronized int leave(String userId) {
    AliRtcEngine engine = ENGINES.remove(userId);
    int ret = engine.leaveChannel();
    engine.destroy();
    return ret;
  }

  public static synchronized List<String> seen(String userId) {
    return new ArrayList<>(SEEN.get(userId));
  }
}
