/*
 * Tests the earbuds SDK's device manager from the app's start against the simulated earbuds:
 * connecting, recording, downloading and a mic command. start() starts the host, turns Bluetooth
 * on, initializes the SDK and installs a proxy listener that turns every listener call into a line
 * in events. await() waits for a line by prefix and consumes it and every line before it, so each
 * test reads the events in order. connect() and record() build on await, and stop() disconnects
 * whatever is still connected so the next test starts with no device.
 */
package com.torsazo.ticdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.torsazo.ticdevice.callback.PodsConnectionCallback;
import com.torsazo.ticdevice.model.DeviceType;
import com.torsazo.ticdevice.model.TicDeviceError;

import cn.dranora.saas.alphasaas.MainActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The earbuds SDK's device branches that TicDeviceModule does not reach, from the program's start,
 * against the simulated earbuds.
 */
@RunWith(HostTestRunner.class)
public class TicPodsDeviceTest {
  /**
   * The address the simulated earbuds are discovered and connected under; connect() waits for its
   * discovery before connecting.
   */
  private static final String MAC = "5C:C3:36:A0:7E:11";
  private JsHost host;
  private TicDeviceManager manager;
  /**
   * Copy-on-write, so the proxy can append on whatever thread the SDK calls back on while await()
   * iterates and trims it.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void start() throws Exception {
    host = new JsHost(null).start(MainActivity.class);
    // The user has Bluetooth on.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    TicDevice.initialize(RuntimeEnvironment.getApplication());
    manager = TicDevice.getDeviceManager();
    // The manager builds its adapter on its scan thread; a listener set before that may be lost.
    host.idle(50);
    // Every listener call is kept as one line: the method, then its arguments (a device by its MAC).
    manager.setPodsEventListener((TicPodsEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {TicPodsEventListener.class}, (proxy, method, args) -> {
          // A line such as "onDeviceDiscovered 5C:C3:36:A0:7E:11": the method name, then each
          // argument, a device by its MAC, so await() can match on a prefix.
          StringBuilder line = new StringBuilder(method.getName());
          for (Object arg : args == null ? new Object[0] : args) {
            line.append(' ').append(arg instanceof TicPodsDevice ? ((TicPodsDevice) arg).getMacAddress() : arg);
          }
          events.add(line.toString());
          // Every listener method is answered as if it were void.
          return null;
        }));
  }

  @After
  public void stop() {
    TicPodsDevice device = manager.getConnectedPods();
    // Only a still-connected device is disconnected, because awaiting onDeviceDisconnected for one
    // that is already gone (as in the mic test) would wait the full 8 s and fail.
    if (device != null && device.isConnected()) {
      manager.disconnectPods(device);
      await("onDeviceDisconnected");
    }
  }

  /** The first event starting with prefix, waiting for it; it and all before it are used up. */
  private String await(String prefix) {
    // The 8 s deadline is wall-clock time; host.idle(20) between scans lets queued host work
    // deliver new events.
    long end = System.currentTimeMillis() + 8000;
    while (System.currentTimeMillis() < end) {
      for (int i = 0; i < events.size(); i++) {
        if (events.get(i).startsWith(prefix)) {
          String found = events.get(i);
          // Clearing through the match means a second await for the same prefix finds the next
          // occurrence, as record() does with its two onRecordStateChanged lines.
          events.subList(0, i + 1).clear();
          return found;
        }
      }
      host.idle(20);
    }
    throw new AssertionError("no " + prefix + " in " + events);
  }

  private void advance(long ms) {
    // Moves Robolectric's main-looper clock forward and runs what falls due, so timeouts and
    // recording lengths pass without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static String group(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    // The text is the failure message, so a missing group shows the event it was looked for in.
    assertTrue(text, m.find());
    return m.group(1);
  }

  private TicPodsDevice connect() {
    manager.scan(DeviceType.PODS, 0L);
    await("onDeviceDiscovered " + MAC);
    manager.stopScan();
    TicPodsDevice[] connected = new TicPodsDevice[1];
    manager.connectPods(MAC, new PodsConnectionCallback() {
      @Override public void onConnected(TicPodsDevice device) { connected[0] = device; }
      @Override public void onDisconnected(TicPodsDevice device) {}
      @Override public void onError(TicDeviceError error) { events.add("connectError " + error); }
    });
    // Waiting through ready and both version reports consumes them, so a test's next await starts
    // after the connection has settled.
    await("onDeviceReady " + MAC);
    await("onVersionReceived");
    await("onChildVersionReceived");
    assertNotNull(connected[0]);
    return connected[0];
  }

  /** Records for ms of the simulated clock and returns the new file's serial number. */
  private int record(TicPodsDevice device, long ms) {
    device.startRecord();
    assertTrue(await("onRecordStateChanged").contains("state=RECORDING, status=0"));
    advance(ms);
    device.stopRecord();
    String stopped = await("onRecordStateChanged");
    assertTrue(stopped, stopped.contains("state=STOPPED, status=0"));
    // For an event containing "fileSn=7", this returns 7.
    return Integer.parseInt(group(stopped, "fileSn=(\\d+)"));
  }

  @Test
  public void connectingToAnUnknownAddressTimesOut() {
    TicDeviceError[] error = new TicDeviceError[1];
    manager.connectPods("00:11:22:33:44:55", new PodsConnectionCallback() {
      @Override public void onConnected(TicPodsDevice device) {}
      @Override public void onDisconnected(TicPodsDevice device) {}
      @Override public void onError(TicDeviceError e) { error[0] = e; }
    });
    // 31 s of simulated time is past the connection timeout; the code asserted is
    // CONNECTION_TIMEOUT, and no device is connected afterwards.
    advance(31_000);
    assertEquals("CONNECTION_TIMEOUT", error[0].getCode().name());
    assertNull(manager.getConnectedPods());
  }

  @Test
  public void stoppingADownloadCancelsItAndDropsThePartialFile() {
    TicPodsDevice device = connect();
    int sn = record(device, 3000);
    // The second argument is false here and true in the Wi-Fi test.
    device.downloadFile(String.valueOf(sn), false, null);
    await("onFileDownloadProgress");
    device.stopDownloadFile();
    assertTrue(await("onError").contains("FILE_TRANSFER_CANCELLED"));
    // After the cancellation error is consumed, 300 ms more must produce no further onFileDownload
    // event, neither progress nor completion.
    host.idle(300);
    assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("onFileDownload")));
  }

  @Test
  public void aWifiDownloadWithTheHotspotDownFails() {
    TicPodsDevice device = connect();
    int sn = record(device, 1000);
    device.downloadFile(String.valueOf(sn), true, null);
    // With the hotspot down, the Wi-Fi status ends in FAILED before the download error arrives.
    assertTrue(await("onWifiStatusChanged").endsWith("FAILED"));
    assertTrue(await("onError").contains("FILE_DOWNLOAD_FAILED"));
  }

  @Test
  public void micMuteWithoutAnAnswerTimesOutWithNull() {
    TicPodsDevice device = connect();
    manager.disconnectPods(device);
    await("onDeviceDisconnected");
    // FALSE is the starting value, so a null afterwards shows that the callback ran and gave null;
    // a callback that never ran leaves FALSE and fails the assert.
    Boolean[] result = {Boolean.FALSE};
    device.switchMicMute(true, true, 500L, r -> {
      result[0] = r;
      return kotlin.Unit.INSTANCE;
    });
    // 600 ms is past the 500 ms timeout passed to switchMicMute.
    advance(600);
    assertNull(result[0]);
  }

}
