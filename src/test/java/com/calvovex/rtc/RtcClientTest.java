/*
 * Drives RtcClient end to end under HostTestRunner, with MainActivity started through JsHost and
 * the servers at 127.0.0.1. Each test builds its clients through client(), which hands the
 * IRtcEventHandler callbacks to a Calls object and registers the client so logOut can log it out.
 * The tests step through login, room creation, joining, publishing and leaving. After each request
 * they wait for the matching callback before sending the next, so the assertions check the order
 * in which the SDK reports its results. Camera and audio input come from Robolectric shadows set
 * up in startTheApp and in the screen-sharing test.
 */
package com.calvovex.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import cn.dranora.saas.alphasaas.MainActivity;

import com.calvovex.Calls;
import com.calvovex.owt.conference.Participant;
import com.calvovex.owt.conference.RemoteStream;
import com.calvovex.rtc.bean.RemoteStreamWrapper;
import com.calvovex.rtc.bean.StreamContain;
import com.calvovex.rtc.bean.StreamType;
import com.calvovex.rtc.bean.SubscribeStreamOptions;
import com.calvovex.rtc.callback.IRtcEventHandler;
import com.calvovex.rtc.config.RoomConfig;
import com.calvovex.rtc.internal.LocalStreamConfiguration;
import com.calvovex.rtc.internal.VideoSourceType;
import com.calvovex.rtc.screen.ScreenCaptureAssistantActivity;
import com.calvovex.rtc.screen.ScreenSharingClient;
import com.calvovex.rtc.screen.ScreenSharingService;
import com.calvovex.rtm.bean.CCAccount;
import com.calvovex.rtm.bean.GroupUserBaseInfo;
import com.calvovex.rtm.bean.RoomOwnerChangeReason;
import com.calvovex.rtm.bean.VisitorInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import jshost.HostTestRunner;
import jshost.JsHost;
import jshost.ShadowServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.RTCStatsReport;

@RunWith(HostTestRunner.class)
public class RtcClientTest {
  /**
   * Timeout passed to every Calls.await, and used in milliseconds for the future's get in volume,
   * so each wait for a callback is bounded.
   */
  static final long T = 5000;
  Application app;
  JsHost host;
  /**
   * Every client made by client(), in creation order; logOut walks this list after each test.
   */
  final List<RtcClient> clients = new ArrayList<>();

  @Before
  public void startTheApp() throws Exception {
    // Starts the app at MainActivity before each test; host is kept so tests can call idle on it
    // between steps.
    host = new JsHost(null).start(MainActivity.class);
    app = RuntimeEnvironment.getApplication();
    // Grants camera and microphone permissions on the shadow application before any client is
    // created or publishes.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    // Registers one front-facing camera at index 0 in ShadowCamera, so a camera lookup during a
    // camera publish finds a device.
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(0, front);
  }

  /** The SDK keeps one login per process, so every test ends logged out. */
  @After
  public void logOut() {
    for (RtcClient client : clients) client.logout();
  }

  /**
   * Creates a client whose event handler is a proxy made by calls, and records it for logOut.
   * Points the client at the IM server on port 8443 and the meeting server on port 7777 of the
   * local host; initIMServer must return true or the test stops here.
   */
  RtcClient client(Calls calls) {
    RtcClient client = RtcClient.Companion.create(app, calls.of(IRtcEventHandler.class));
    clients.add(client);
    assertTrue(client.initIMServer("127.0.0.1:8443"));
    client.initMeetServer("127.0.0.1:7777");
    return client;
  }

  /** Registers a visitor account and logs in with what registration returned. */
  static CCAccount logIn(RtcClient client, Calls calls, String name) throws Exception {
    // The name passed in is used only in the registration request; login uses the user and
    // password inside visitor, which the server may assign differently.
    VisitorInfo visitor = client.registerUser(new CCAccount(name, "111111", "v001"));
    CCAccount account = new CCAccount(visitor.getUser().getUser(), visitor.getUser().getPasswd(), "v001");
    client.login(account);
    // Login reports its result through the handler, so this returns only after onLoginSuccess
    // arrives, and callers can rely on being logged in.
    calls.await("onLoginSuccess", T);
    return account;
  }

  /**
   * Joins roomId under nickName with every other RoomConfig field left at its default, and returns
   * once onJoinRoomSuccess arrives.
   */
  static void join(RtcClient client, Calls calls, String roomId, String nickName) throws Exception {
    RoomConfig config = new RoomConfig();
    config.setRoomID(roomId);
    config.setNickName(nickName);
    client.joinRoom(config);
    calls.await("onJoinRoomSuccess", T);
  }

  @Test
  public void twoClientsMeetPublishSubscribeMuteAndEndTheRoom() throws Exception {
    Calls teacherCalls = new Calls();
    Calls studentCalls = new Calls();
    RtcClient teacher = client(teacherCalls);
    RtcClient student = client(studentCalls);

    CCAccount teacherAccount = logIn(teacher, teacherCalls, "teacher");
    teacher.createRoom("Math");
    // createRoom answers asynchronously; the new room's id is the first argument of
    // onCreateRoomSuccess.
    String roomId = (String) teacherCalls.await("onCreateRoomSuccess", T).args[0];
    join(teacher, teacherCalls, roomId, "teacher");

    logIn(student, studentCalls, "student");
    join(student, studentCalls, roomId, "student");
    // A client also hears of its own participant once its group join is accepted.
    Participant joined;
    // Keeps awaiting onParticipantJoined until one names the student, so events for other
    // participants are skipped instead of failing the match.
    do {
      joined = (Participant) teacherCalls.await("onParticipantJoined", T).args[0];
    } while (!"student".equals(joined.name));

    student.publish(VideoSourceType.CAMERA, new LocalStreamConfiguration());
    // The stream id is the second argument of onPublishSuccess; the first is the source type, as
    // the screen-sharing test checks.
    String streamId = (String) studentCalls.await("onPublishSuccess", T).args[1];
    // The teacher learns of the student's stream through onStreamAdd, whose wrapper carries the
    // stream, its type and the publishing user's info.
    RemoteStreamWrapper added = (RemoteStreamWrapper) teacherCalls.await("onStreamAdd", T).args[0];
    assertEquals(streamId, added.getStream().id());
    assertEquals(StreamType.SINGLE, added.getStreamType());
    assertEquals("student", added.getStreamInfo().getUser().getName());

    SubscribeStreamOptions options = new SubscribeStreamOptions();
    options.setStreamID(streamId);
    teacher.subscribe(options);
    // Subscribing needs only the stream id; onSubscribeSuccess hands back the RemoteStream, whose
    // id must match the published one.
    assertEquals(streamId, ((RemoteStream) teacherCalls.await("onSubscribeSuccess", T).args[0]).id());

    student.muteLocalAudioStream();
    studentCalls.await("muteLocalAudioStreamSuccess", T);
    // onStreamUpdate carries the stream id, the part of the stream that changed and its new state:
    // muting gives (streamId, AUDIO, false), and unmuting gives true in the third slot.
    Object[] muted = teacherCalls.await("onStreamUpdate", T).args;
    assertEquals(List.of(streamId, StreamContain.AUDIO, false), List.of(muted[0], muted[1], muted[2]));
    student.unmuteLocalAudioStream();
    studentCalls.await("unmuteLocalAudioStreamSuccess", T);
    assertEquals(true, teacherCalls.await("onStreamUpdate", T).args[2]);

    // The SDK keeps one login per process: the host logs in again before ending the room.
    teacher.login(teacherAccount);
    // Waiting for onLoginSuccess puts the new session in place before regainHost is sent.
    teacherCalls.await("onLoginSuccess", T);
    // The room's creator takes the host role back.
    teacher.regainHost();
    // onReceiveHostChanged gives the new host's info first and the reason for the change second.
    Object[] hostChanged = teacherCalls.await("onReceiveHostChanged", T).args;
    assertEquals("teacher", ((GroupUserBaseInfo) hostChanged[0]).name);
    assertEquals(RoomOwnerChangeReason.REGAINED, hostChanged[1]);
    // Ending the room notifies both sides: the teacher gets endRoomSuccess and the student gets
    // onRoomEnd, and each still has to leave explicitly afterwards.
    teacher.endRoom();
    teacherCalls.await("endRoomSuccess", T);
    studentCalls.await("onRoomEnd", T);
    student.leaveRoom();
    studentCalls.await("onLeaveRoom", T);
    teacher.leaveRoom();
    teacherCalls.await("onLeaveRoom", T);

    // Compares the teacher's callbacks with the listed names, in the order they were received,
    // against the expected sequence. Two onStreamUpdate and two onLoginSuccess entries must
    // appear, so a missing, extra or reordered callback fails the test.
    assertEquals(List.of("onLoginSuccess", "onCreateRoomSuccess", "onJoinRoomSuccess", "onStreamAdd",
            "onSubscribeSuccess", "onStreamUpdate", "onStreamUpdate", "onLoginSuccess", "endRoomSuccess", "onLeaveRoom"),
        teacherCalls.names("onLoginSuccess", "onCreateRoomSuccess", "onJoinRoomSuccess", "onStreamAdd",
            "onSubscribeSuccess", "onStreamUpdate", "endRoomSuccess", "onLeaveRoom"));
    // The student's sequence, checked the same way, holds its own publish and mute results and the
    // room end it was told of.
    assertEquals(List.of("onLoginSuccess", "onJoinRoomSuccess", "onPublishSuccess", "muteLocalAudioStreamSuccess",
            "unmuteLocalAudioStreamSuccess", "onRoomEnd", "onLeaveRoom"),
        studentCalls.names("onLoginSuccess", "onJoinRoomSuccess", "onPublishSuccess", "muteLocalAudioStreamSuccess",
            "unmuteLocalAudioStreamSuccess", "onRoomEnd", "onLeaveRoom"));
  }

  /** What the system's consent dialog returns: the granted media projection's binder. */
  static Intent consent() throws Exception {
    // Loaded by name because IMediaProjection is not part of the public Android API.
    Class<?> projectionType = Class.forName("android.media.projection.IMediaProjection");
    Binder binder = new Binder();
    // Each projection method answers with a default: asBinder gives the binder below, boolean
    // methods give true, int methods give 0, and every other method gives null.
    Object projection = Proxy.newProxyInstance(projectionType.getClassLoader(), new Class<?>[] {projectionType}, (proxy, method, args) -> {
      Class<?> type = method.getReturnType();
      return method.getName().equals("asBinder") ? binder : type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
    });
    // Attaching the proxy under the interface's descriptor makes queryLocalInterface on this
    // binder return the proxy, so code that reads the binder from the intent gets it without any
    // IPC.
    binder.attachInterface((IInterface) projection, projectionType.getName());
    Bundle extras = new Bundle();
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    return new Intent().putExtras(extras);
  }

  /**
   * Audio source that fills each read with a square wave of 16-bit little-endian samples
   * alternating between 16000 and -16000, so every buffer has a nonzero level.
   */
  static final ShadowAudioRecord.AudioRecordSource TONE = new ShadowAudioRecord.AudioRecordSource() {
    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
      // Only whole samples are written; with an odd size the last byte is left as it was, yet size
      // is still returned. For size 4, bytes 0 and 1 hold 16000 and bytes 2 and 3 hold -16000, low
      // byte first.
      for (int i = 0; i + 1 < size; i += 2) {
        short sample = (short) ((i / 2) % 2 == 0 ? 16000 : -16000);
        data[offset + i] = (byte) sample;
        data[offset + i + 1] = (byte) (sample >> 8);
      }
      return size;
    }
  };

  /**
   * Turns the callback pair of getLocalStreamVolume into a blocking call: whichever callback fires
   * first completes the future. The get waits up to T milliseconds and throws TimeoutException if
   * neither callback comes.
   */
  static int volume(RtcClient client) throws Exception {
    CompletableFuture<Integer> level = new CompletableFuture<>();
    client.getLocalStreamVolume(volume -> {
      level.complete(volume);
      // The callbacks are Kotlin functions returning Unit, so each one returns Unit.INSTANCE.
      return Unit.INSTANCE;
    }, error -> {
      level.completeExceptionally(new AssertionError(error));
      return Unit.INSTANCE;
    });
    // An error callback surfaces here as an ExecutionException that wraps the AssertionError.
    return level.get(T, TimeUnit.MILLISECONDS);
  }

  @Test
  public void screenSharingPublishesOnceConsentIsGivenAndStops() throws Exception {
    Calls calls = new Calls();
    RtcClient teacher = client(calls);
    logIn(teacher, calls, "presenter");
    teacher.createRoom("Slides");
    join(teacher, calls, (String) calls.await("onCreateRoomSuccess", T).args[0], "presenter");

    // The microphone is silent; what the share captures (media playing on the phone) is a tone.
    ShadowAudioRecord.setSourceProvider(record -> record.getAudioSource() == MediaRecorder.AudioSource.VOICE_COMMUNICATION
        ? new ShadowAudioRecord.AudioRecordSource() {} : TONE);
    teacher.publish(VideoSourceType.CAMERA, new LocalStreamConfiguration());
    calls.await("onPublishSuccess", T);
    host.idle(100);
    // With only the camera publication live the volume must be exactly 0, which shows the tone is
    // not mixed in before sharing starts.
    assertEquals(0, volume(teacher));

    // startScreen does not publish at once: it opens ScreenCaptureAssistantActivity, and
    // publishing follows only after a consent result comes back.
    ScreenSharingClient.INSTANCE.startScreen(app, "共享", "share", new LocalStreamConfiguration());
    host.idle(50);
    Intent assistant = shadowOf(app).getNextStartedActivity();
    assertEquals(ScreenCaptureAssistantActivity.class.getName(), assistant.getComponent().getClassName());
    // Building the activity with setup runs its lifecycle, during which it starts the consent
    // request for a result; the test answers that request with RESULT_OK and consent().
    Activity activity = Robolectric.buildActivity(ScreenCaptureAssistantActivity.class, assistant).setup().get();
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, consent());
    // This second onPublishSuccess belongs to the screen publication, and its first argument is
    // the source type.
    assertEquals(VideoSourceType.SCREEN_CAST, calls.await("onPublishSuccess", T).args[0]);
    // After passing on the result, the assistant activity finishes itself.
    assertTrue(activity.isFinishing());
    ScreenSharingService service = ShadowServiceHost.running(ScreenSharingService.class);
    // The sharing service runs in the foreground under the notification id
    // ScreenSharingClient.SERVICE_ID.
    assertEquals(ScreenSharingClient.SERVICE_ID, shadowOf(service).getLastForegroundNotificationId());

    // The virtual display's frames are what the publication reports as sent.
    host.idle(300);
    teacher.getLocalStreamStats(VideoSourceType.SCREEN_CAST);
    // Stats arrive through getLocalStreamStatsSuccess, whose second argument is the WebRTC report;
    // only the first entry of its stats map is read.
    RTCStatsReport report = (RTCStatsReport) calls.await("getLocalStreamStatsSuccess", T).args[1];
    Map<String, Object> sent = report.getStatsMap().values().iterator().next().getMembers();
    assertTrue((Long) sent.get("framesSent") > 0);
    assertEquals(1280, sent.get("frameWidth"));
    // The shared audio is sent in place of the microphone's.
    assertTrue(volume(teacher) > 0);

    ScreenSharingClient.INSTANCE.stopScreen(app);
    host.idle(50);
    // After stopScreen and a short idle, no ScreenSharingService is running.
    assertEquals(null, ShadowServiceHost.running(ScreenSharingService.class));
    teacher.getLocalStreamStats(VideoSourceType.SCREEN_CAST);
    // With sharing stopped there is no screen publication, and the stats request fails with code
    // 40008 as its second argument.
    assertEquals("40008", calls.await("getLocalStreamStatsFailed", T).args[1]);
    teacher.leaveRoom();
    calls.await("onLeaveRoom", T);
  }

  @Test
  public void requestsNeedALoginAJoinedRoomAndAKnownStream() throws Exception {
    Calls calls = new Calls();
    RtcClient client = client(calls);
    // Before login, a publish with a null configuration fails with 40001; after login but outside
    // any room, it fails with 50001.
    client.publish(VideoSourceType.CAMERA, null);
    assertEquals("40001", calls.await("onPublishFailed", T).args[1]);
    logIn(client, calls, "late");
    client.publish(VideoSourceType.CAMERA, null);
    assertEquals("50001", calls.await("onPublishFailed", T).args[1]);

    client.createRoom("History");
    String roomId = (String) calls.await("onCreateRoomSuccess", T).args[0];
    join(client, calls, roomId, "late");
    RoomConfig again = new RoomConfig();
    again.setRoomID(roomId);
    client.joinRoom(again);
    // Joining the room the client is already in is refused. Here the code 1301 comes first,
    // whereas the publish and subscribe failures carry their codes second.
    assertEquals("1301", calls.await("onJoinRoomFailed", T).args[0]);

    client.publish(VideoSourceType.CAMERA, null);
    // Inside a room a null configuration is accepted; a second camera publish then fails with
    // 40005.
    calls.await("onPublishSuccess", T);
    client.publish(VideoSourceType.CAMERA, null);
    assertEquals("40005", calls.await("onPublishFailed", T).args[1]);
    SubscribeStreamOptions unknown = new SubscribeStreamOptions();
    unknown.setStreamID("no-such-stream");
    client.subscribe(unknown);
    // Subscribing to an id that no publication has fails with 40003.
    assertEquals("40003", calls.await("onSubscribeFailed", T).args[1]);
    client.leaveRoom();
    calls.await("onLeaveRoom", T);
  }
}
