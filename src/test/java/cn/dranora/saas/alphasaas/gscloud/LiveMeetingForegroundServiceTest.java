/*
 * Checks that AlivcLivePusher's background keep-alive, called through a JsHost, runs
 * LiveMeetingForegroundService in the foreground with a notification, a held wake lock and one
 * Wi-Fi lock. stopBackgroundKeepAlive must release all three and stop the service. The second test
 * sends the service a stop intent carrying a different keepAliveSessionId and expects it to be
 * ignored, while release still stops the module's own session. ShadowServiceHost.running gives the
 * running service or null, and host.idle lets a stop be processed before it is checked.
 */
package cn.dranora.saas.alphasaas.gscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import cn.dranora.saas.alphasaas.MainActivity;

import jshost.HostTestRunner;
import jshost.JsHost;
import jshost.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(HostTestRunner.class)
public class LiveMeetingForegroundServiceTest {

  private static int wifiLocks() {
    // Counts active Wi-Fi locks through Robolectric's shadow of WifiManager.
    return shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
  }

  @Test
  public void keepAliveRunsTheServiceInTheForegroundUntilStopped() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    // The options go as one JSON object, and the promise resolves with null.
    assertEquals("resolve null", host.runAndAwait("AlivcLivePusher.startBackgroundKeepAlive [{\"meetingTitle\":\"Math\",\"meetingId\":\"m1\",\"channelMeetingId\":\"cm 1\"}]", "resolve", 2000));
    LiveMeetingForegroundService service = ShadowServiceHost.running(LiveMeetingForegroundService.class);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(1002, shadowOf(service).getLastForegroundNotificationId());
    assertEquals("正在直播--Math", notification.extras.getString(Notification.EXTRA_TEXT));
    // Tapping it opens MainActivity on the meeting route.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    // With both ids given, only channelMeetingId is put in the route, URL-encoded so the space
    // becomes %20; with only meetingId, that one is used, as the second test shows.
    assertEquals("alphasaas://AliyunLiveMeeting?channelMeetingId=cm%201", open.getDataString());
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
    assertEquals(MainActivity.class.getName(), target.activityInfo.name);
    // The wake lock is kept here so that its release can be checked after the stop.
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());
    assertEquals(1, wifiLocks());

    assertEquals("resolve null", host.runAndAwait("AlivcLivePusher.stopBackgroundKeepAlive", "resolve", 2000));
    // idle lets the stop reach the service before it is checked.
    host.idle(50);
    assertNull(ShadowServiceHost.running(LiveMeetingForegroundService.class));
    assertFalse(wakeLock.isHeld());
    assertEquals(0, wifiLocks());
  }

  @Test
  public void aStopOfAnotherSessionLeavesTheServiceRunning() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    host.runAndAwait("AlivcLivePusher.startBackgroundKeepAlive [{\"meetingId\":\"m2\"}]", "resolve", 2000);
    // The stop names a session id the module never issued.
    Intent staleStop = new Intent(RuntimeEnvironment.getApplication(), LiveMeetingForegroundService.class)
        .putExtra("type", "stop").putExtra("keepAliveSessionId", "an-older-session");
    RuntimeEnvironment.getApplication().startService(staleStop);
    host.idle(50);
    LiveMeetingForegroundService service = ShadowServiceHost.running(LiveMeetingForegroundService.class);
    assertNotNull(service);
    assertFalse(shadowOf(service).isForegroundStopped());
    // The notification still targets meeting m2, so the service kept the session it was started
    // with.
    assertEquals("alphasaas://AliyunLiveMeeting?meetingId=m2",
        shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().getDataString());

    // release stops the module's own session.
    host.runAndAwait("AlivcLivePusher.release", "resolve", 2000);
    host.idle(50);
    assertNull(ShadowServiceHost.running(LiveMeetingForegroundService.class));
  }
}
