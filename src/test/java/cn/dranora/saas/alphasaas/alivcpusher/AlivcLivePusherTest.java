/*
 * Drives the AlivcLivePusher native module through a JsHost running MainActivity. Each call is
 * sent as a "Module.method [args]" string, and the test reads back the "resolve", "reject" and
 * "event" lines the host records. RemoteRtcUser acts as other participants in the same channel, so
 * the tests can check what the module sends to JS and also what other users observe through
 * RemoteRtcUser.seen. The module's private engine field is read by reflection to check engine
 * state, and to check that release and a later login give a new engine. Remote users added by a
 * test are removed with leave at its end.
 */
package cn.dranora.saas.alphasaas.alivcpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.widget.FrameLayout;

import cn.dranora.saas.alphasaas.MainActivity;

import com.alivc.rtc.AliRtcEngine;

import java.util.List;

import alivcrtc.RemoteRtcUser;
import jshost.HostTestRunner;
import jshost.JsHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class AlivcLivePusherTest {

  /**
   * Parses from the first brace, which drops a prefix such as "resolve " or "event
   * onJoinChannelResult ". A line with no brace makes indexOf return -1, and substring then
   * throws.
   */
  private static JSONObject json(String line) throws Exception {
    return new JSONObject(line.substring(line.indexOf('{')));
  }

  /**
   * Waits both for the login to resolve and for the join event, so the caller starts with the
   * engine already in the channel. Each wait lasts up to 2000 ms.
   */
  private static JsHost loggedIn(String channel, String user) throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    host.runAndAwait("AlivcLivePusher.login [{\"token\":\"t\",\"channelId\":\"" + channel + "\",\"userId\":\"" + user + "\",\"name\":\"N\",\"publishAudio\":true}]", "resolve", 2000);
    host.await("event onJoinChannelResult", 2000);
    return host;
  }

  /**
   * Reads the module's private engine field. After release it holds null, and the release test
   * asserts exactly that.
   */
  private static AliRtcEngine engine(JsHost host) throws Exception {
    java.lang.reflect.Field field = AlivcLivePusherModule.class.getDeclaredField("engine");
    field.setAccessible(true);
    return (AliRtcEngine) field.get(host.module("AlivcLivePusher"));
  }

  /**
   * Reports what the first child of the view's FrameLayout is rendering, for example "local
   * camera" or "remote u2 camera". The view for the tag must be a FrameLayout with at least one
   * child.
   */
  private static String rendering(JsHost host, int tag) {
    return ((AliRtcEngine.RenderSurfaceView) ((FrameLayout) host.view(tag)).getChildAt(0)).rendering();
  }

  @Test
  public void loginJoinsTheChannelAndEmitsTheResult() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    JSONObject resolved = json(host.runAndAwait("AlivcLivePusher.login [{\"token\":\"t\",\"channelId\":\"c-login\",\"userId\":\"u1\",\"name\":\"Teacher\",\"publishAudio\":true}]", "resolve", 2000));
    assertTrue(resolved.getBoolean("success"));
    assertEquals(0, resolved.getInt("ret"));
    JSONObject joined = json(host.await("event onJoinChannelResult", 2000));
    assertEquals(0, joined.getInt("result"));
    assertEquals("c-login", joined.getString("channelId"));
    assertEquals("u1", joined.getString("userId"));

    // A login with no token rejects with PARAM_ERROR, and the reject line carries the full
    // message.
    assertEquals("reject PARAM_ERROR token is required", host.runAndAwait("AlivcLivePusher.login [{\"channelId\":\"c-login\",\"userId\":\"u1\"}]", "reject", 2000));
  }

  @Test
  public void startPreviewRendersTheLocalCameraIntoTheView() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    int tag = host.createView("AlivcLivePusherPreviewView", new JSONObject());
    assertTrue(json(host.runAndAwait("AlivcLivePusher.startPreview [" + tag + "]", "resolve", 2000)).getBoolean("success"));
    assertEquals("local camera", rendering(host, tag));
    // A second preview replaces the surface.
    host.runAndAwait("AlivcLivePusher.startPreview [" + tag + "]", "resolve", 2000);
    // After two previews there is one child, so the old surface was removed rather than stacked on
    // top.
    assertEquals(1, ((FrameLayout) host.view(tag)).getChildCount());

    // Tag 99 was never created and rejects with PREVIEW_ERROR. A view that exists but is of the
    // wrong type rejects with VIEW_ERROR instead.
    assertTrue(host.runAndAwait("AlivcLivePusher.startPreview [99]", "reject", 2000).startsWith("reject PREVIEW_ERROR"));
    int notFrame = host.createView("RCTView", new JSONObject());
    assertTrue(host.runAndAwait("AlivcLivePusher.startPreview [" + notFrame + "]", "reject", 2000).startsWith("reject VIEW_ERROR"));
  }

  @Test
  public void attachAndDetachBindARemoteUsersCameraToAView() throws Exception {
    JsHost host = loggedIn("c-attach", "u1");
    // The two flags set whether the user publishes audio and camera. With true and false the track
    // event reports a mic and no video, as whatRemoteUsersDoReachesJs shows.
    RemoteRtcUser.join("c-attach", "u2", true, true);
    int tag = host.createView("AlivcLivePusherPreviewView", new JSONObject());
    assertTrue(json(host.runAndAwait("AlivcLivePusher.attachRemoteView [{\"userId\":\"u2\",\"viewTag\":" + tag + "}]", "resolve", 2000)).getBoolean("success"));
    assertEquals("remote u2 camera", rendering(host, tag));
    assertTrue(json(host.runAndAwait("AlivcLivePusher.detachRemoteView [{\"userId\":\"u2\"}]", "resolve", 2000)).getBoolean("success"));
    // After detach the surface is still there but renders nothing, so rendering returns null.
    assertNull(rendering(host, tag));

    // Without viewTag the attach rejects with PARAM_ERROR.
    assertTrue(host.runAndAwait("AlivcLivePusher.attachRemoteView [{\"userId\":\"u2\"}]", "reject", 2000).startsWith("reject PARAM_ERROR"));
    RemoteRtcUser.leave("u2");
  }

  @Test
  public void whatRemoteUsersDoReachesJs() throws Exception {
    JsHost host = loggedIn("c-events", "u1");
    // u3 publishes audio only, so its track event reports AliRtcAudioTrackMic and
    // AliRtcVideoTrackNo.
    RemoteRtcUser.join("c-events", "u3", true, false);
    JSONObject track = json(host.await("event onRemoteTrackAvailable", 2000));
    assertEquals("u3", track.getString("userId"));
    assertEquals("AliRtcAudioTrackMic", track.getString("audioTrack"));
    assertEquals("AliRtcVideoTrackNo", track.getString("videoTrack"));
    RemoteRtcUser.muteMic("u3", true);
    assertTrue(json(host.await("event onUserAudioMuted", 2000)).getBoolean("audioMuted"));
    RemoteRtcUser.leave("u3");
    assertEquals("u3", json(host.await("event onRemoteUserOffLineNotify", 2000)).getString("userId"));
    // The same user joining from elsewhere ends this engine's session.
    RemoteRtcUser.join("c-events", "u1", false, false);
    host.await("event onBye", 2000);
    RemoteRtcUser.leave("u1");
  }

  @Test
  public void audioCallsChangeTheEngineState() throws Exception {
    JsHost host = loggedIn("c-audio", "u1");
    RemoteRtcUser.join("c-audio", "u4", true, false);
    // The idle lets u4's join and its notifications settle first, so u4's seen list begins with
    // u1's original mic track.
    host.idle(50);
    host.runAndAwait("AlivcLivePusher.muteLocalMic [true]", "resolve", 2000);
    host.runAndAwait("AlivcLivePusher.setPublishAudio [false]", "resolve", 2000);
    host.idle(50);
    List<String> seen = RemoteRtcUser.seen("u4");
    // u4 sees each local change in order: u1's initial mic track, then the mute, then a track with
    // no audio once setPublishAudio is false.
    assertEquals(List.of("track u1 AliRtcAudioTrackMic AliRtcVideoTrackNo", "audioMuted u1 true", "track u1 AliRtcAudioTrackNo AliRtcVideoTrackNo"), seen);

    host.runAndAwait("AlivcLivePusher.setSpeakerphone [true]", "resolve", 2000);
    assertTrue(((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    // u4 is the only remote user publishing audio, so it is the only one played.
    // setRemoteAudioMuted true then empties the list.
    assertEquals(List.of("u4"), engine(host).playingRemoteAudio());
    host.runAndAwait("AlivcLivePusher.setRemoteAudioMuted [true]", "resolve", 2000);
    assertTrue(engine(host).playingRemoteAudio().isEmpty());
    RemoteRtcUser.leave("u4");
  }

  @Test
  public void releaseLeavesTheChannelAndTheNextLoginBuildsAFreshEngine() throws Exception {
    JsHost host = loggedIn("c-release", "u1");
    RemoteRtcUser.join("c-release", "u5", false, false);
    AliRtcEngine first = engine(host);
    // release resolves with null as its value.
    assertEquals("resolve null", host.runAndAwait("AlivcLivePusher.release", "resolve", 2000));
    host.idle(50);
    // u5 sees u1 go offline, which shows release left the channel.
    assertTrue(RemoteRtcUser.seen("u5").contains("offline u1"));
    assertNull(engine(host));

    // This login leaves out name and publishAudio. assertNotSame shows it built a new engine
    // instead of reusing the released one.
    host.runAndAwait("AlivcLivePusher.login [{\"token\":\"t\",\"channelId\":\"c-release\",\"userId\":\"u1\"}]", "resolve", 2000);
    assertNotSame(first, engine(host));
    RemoteRtcUser.leave("u5");
  }
}
