/*
 * Starts MainActivity in the JS host and checks what the app does at startup and on configuration
 * changes. It covers the application class, the greeting event that GetEvent sends, the lifecycle
 * lines logged under the DEBUG-live-return tag, and the broadcast that carries the new
 * Configuration.
 */
package cn.dranora.saas.alphasaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import jshost.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import jshost.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(HostTestRunner.class)
public class AppStartTest {

  @Test
  public void startsTheAppAndLogsTheActivityLifecycle() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    // GetEvent emits its greeting when React Native initialises it.
    assertEquals("event WeChat_Req \"需要的数据\"", host.await("event WeChat_Req", 1000));
    List<String> lifecycle = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DEBUG-live-return")) {
      // Only the first word of each log message, such as MainActivity.onCreate, is kept, so the
      // rest of the message can vary without breaking the check.
      lifecycle.add(item.msg.split(" ")[0]);
    }
    // List equality checks both the count and the order of the lifecycle entries.
    assertEquals(List.of("MainActivity.onCreate", "MainActivity.onCreate", "MainActivity.onResume"), lifecycle);
    // Drives the activity to destruction so that the onDestroy line can be looked for afterwards.
    host.activity.pause().stop().destroy();
    assertTrue(ShadowLog.getLogsForTag("DEBUG-live-return").stream().anyMatch(l -> l.msg.startsWith("MainActivity.onDestroy")));
  }

  @Test
  public void configurationChangeIsBroadcastWithTheNewConfig() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    List<Configuration> received = new ArrayList<>();
    // The receiver is registered before the change so the broadcast is caught; newer API levels
    // require an explicit export flag on registerReceiver.
    RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent.getParcelableExtra("newConfig"));
      }
    }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_EXPORTED);
    // Copies the current configuration so that orientation is the only field that differs.
    Configuration landscape = new Configuration(host.activity.get().getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    host.activity.configurationChange(landscape);
    // The broadcast is delivered through the main looper, so the host has to idle before the count
    // is checked.
    host.idle(50);
    assertEquals(1, received.size());
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, received.get(0).orientation);
  }
}
