package com.calvovex.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import cn.dranora.saas.alphasaas.MainActivity;

import com.calvovex.Calls;
import com.calvovex.rtc.bean.RemoteStreamWrapper;
import com.calvovex.rtc.bean.StreamContain;
import com.calvovex.rtc.bean.StreamType;
import com.calvovex.rtc.bean.SubscribeStreamOptions;
import com.calvovex.rtc.callback.IRtcEventHandler;
import com.calvovex.rtc.config.RoomConfig;
import com.calvovex.rtc.internal.LocalStreamConfiguration;
import com.calvovex.rtc.internal.VideoSourceType;
import com.calvovex.rtm.bean.CCAccount;
import com.calvovex.rtm.bean.VisitorInfo;

import java.util.List;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(HostTestRunner.class)
public class RtcClientTest {
  static final long T = 5000;
  Application app;

  @Before
  public void startTheApp() throws Exception {
    new JsHost(null).start(MainActivity.class);
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(0, front);
  }

  RtcClient client(Calls calls) {
    RtcClient client = RtcClient.Companion.create(app, calls.of(IRtcEventHandler.class));
    assertTrue(client.initIMServer("127.0.0.1:8443"));
    client.initMeetServer("127.0.0.1:7777");
    return client;
  }

  /** Registers a visitor account and logs in with what registration returned. */
  static CCAccount logIn(RtcClient client, Calls calls, String name) throws Exception {
    VisitorInfo visitor = client.registerUser(new CCAccount(name, "111111", "v001"));
    CCAccount account = new CCAccount(visitor.getUser().getUser(), visitor.getUser().getPasswd(), "v001");
    client.login(account);
    calls.await("onLoginSuccess", T);
    return account;
  }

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
    String roomId = (String) teacherCalls.await("onCreateRoomSuccess", T).args[0];
    join(teacher, teacherCalls, roomId, "teacher");

    logIn(student, studentCalls, "student");
    join(student, studentCalls, roomId, "student");
    teacherCalls.await("onParticipantJoined", T);

    student.publish(VideoSourceType.CAMERA, new LocalStreamConfiguration());
    String streamId = (String) studentCalls.await("onPublishSuccess", T).args[1];
    RemoteStreamWrapper added = (RemoteStreamWrapper) teacherCalls.await("onStreamAdd", T).args[0];
    assertEquals(streamId, added.getStream().id());
    assertEquals(StreamType.SINGLE, added.getStreamType());
    assertEquals("student", added.getStreamInfo().getUser().getName());

    SubscribeStreamOptions options = new SubscribeStreamOptions();
    options.setStreamID(streamId);
    teacher.subscribe(options);
    assertEquals(streamId, ((com.calvovex.owt.conference.RemoteStream) teacherCalls.await("onSubscribeSuccess", T).args[0]).id());

    student.muteLocalAudioStream();
    studentCalls.await("muteLocalAudioStreamSuccess", T);
    Object[] muted = teacherCalls.await("onStreamUpdate", T).args;
    assertEquals(List.of(streamId, StreamContain.AUDIO, false), List.of(muted[0], muted[1], muted[2]));
    student.unmuteLocalAudioStream();
    studentCalls.await("unmuteLocalAudioStreamSuccess", T);
    assertEquals(true, teacherCalls.await("onStreamUpdate", T).args[2]);

    // The SDK keeps one login per process: the host logs in again before ending the room.
    teacher.login(teacherAccount);
    teacherCalls.await("onLoginSuccess", T);
    teacher.endRoom();
    teacherCalls.await("endRoomSuccess", T);
    studentCalls.await("onRoomEnd", T);
    student.leaveRoom();
    studentCalls.await("onLeaveRoom", T);
    teacher.leaveRoom();
    teacherCalls.await("onLeaveRoom", T);

    assertEquals(List.of("onLoginSuccess", "onCreateRoomSuccess", "onJoinRoomSuccess", "onParticipantJoined", "onStreamAdd",
            "onSubscribeSuccess", "onStreamUpdate", "onStreamUpdate", "onLoginSuccess", "endRoomSuccess", "onLeaveRoom"),
        teacherCalls.names("onLoginSuccess", "onCreateRoomSuccess", "onJoinRoomSuccess", "onParticipantJoined", "onStreamAdd",
            "onSubscribeSuccess", "onStreamUpdate", "endRoomSuccess", "onLeaveRoom"));
    assertEquals(List.of("onLoginSuccess", "onJoinRoomSuccess", "onPublishSuccess", "muteLocalAudioStreamSuccess",
            "unmuteLocalAudioStreamSuccess", "onRoomEnd", "onLeaveRoom"),
        studentCalls.names("onLoginSuccess", "onJoinRoomSuccess", "onPublishSuccess", "muteLocalAudioStreamSuccess",
            "unmuteLocalAudioStreamSuccess", "onRoomEnd", "onLeaveRoom"));
  }
}
