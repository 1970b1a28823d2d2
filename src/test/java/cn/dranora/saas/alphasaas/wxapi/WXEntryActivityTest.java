/*
 * Opens WXEntryActivity with an intent built the way the WeChat SDK sends a ShowMessageFromWX
 * request, and checks both ways it hands on the message's ext text. With MainActivity's task
 * listed as running, the text is emitted to JavaScript as a WeChat_Req event and the activity
 * finishes. With no such task, it launches MainActivity in a new task and stores the text, which
 * the JavaScript side later reads and removes under extInfo.
 */
package cn.dranora.saas.alphasaas.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.util.List;

import cn.dranora.saas.alphasaas.MainActivity;
import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(HostTestRunner.class)
public class WXEntryActivityTest {

  /** The intent WeChat opens this app's WXEntryActivity with to show one of its messages. */
  private static Intent showMessageFromWeChat(String messageExt) {
    Application app = RuntimeEnvironment.getApplication();
    ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
    req.message = new WXMediaMessage(new WXAppExtendObject());
    req.message.messageExt = messageExt;
    MMessageActV2.Args args = new MMessageActV2.Args();
    // The arguments name this app's WXEntryActivity as the target of the message.
    args.targetPkgName = app.getPackageName();
    args.targetClassName = WXEntryActivity.class.getName();
    args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
    args.bundle = new android.os.Bundle();
    // The request is written into the bundle that MMessageActV2 sends.
    req.toBundle(args.bundle);
    // Sent from WeChat's own package.
    MMessageActV2.send(new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return "com.tencent.mm";
      }
    }, args);
    // Robolectric records the launch instead of performing it; the intent is taken from there and
    // given the message token extra before the activity is built with it.
    return shadowOf(app).getNextStartedActivity()
      .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
  }

  @Test
  public void withMainActivityRunningEmitsTheMessageExt() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    // Android lists MainActivity's task as running; Robolectric keeps no task list of its own.
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
    Context app = RuntimeEnvironment.getApplication();
    // The shadow ActivityManager now lists one task whose base activity is MainActivity, so a
    // lookup of running tasks finds it.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));

    ActivityController<WXEntryActivity> entry =
      Robolectric.buildActivity(WXEntryActivity.class, showMessageFromWeChat("room=42")).setup();
    // The event payload is the messageExt as a JSON string.
    assertEquals("event WeChat_Req \"room=42\"", host.await("event WeChat_Req \"room", 3000));
    // The activity finishes on the emitting thread, just after the event.
    for (int i = 0; i < 100 && !entry.get().isFinishing(); i++) {
      // Each pass runs the host's loopers for 20 ms, about 2 s at most, giving the emitting thread
      // time to finish the activity.
      host.idle(20);
    }
    assertTrue(entry.get().isFinishing());
  }

  @Test
  public void withoutMainActivityStoresExtInfoAndLaunchesMainActivity() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<WXEntryActivity> entry =
      Robolectric.buildActivity(WXEntryActivity.class, showMessageFromWeChat("room=7")).setup();
    // The scheduler thread starts MainActivity, then finishes this activity.
    for (int i = 0; i < 100 && !entry.get().isFinishing(); i++) {
      // No host exists yet, so the wait is a plain sleep of up to about 2 s while the scheduler
      // thread works.
      Thread.sleep(20);
    }
    Intent launched = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
    assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertTrue(entry.get().isFinishing());

    // MainActivity starts, and the JavaScript side reads the stored extInfo, then removes it.
    JsHost host = new JsHost(null).start(MainActivity.class);
    // getString finds the stored text, removeItem reports true, and a second getString gives null,
    // so the removal persists.
    assertEquals("callback [\"room=7\"]", host.runAndAwait("WeChatShareModule.getString [\"extInfo\"]", "callback", 2000));
    assertEquals("callback [true]", host.runAndAwait("WeChatShareModule.removeItem [\"extInfo\"]", "callback", 2000));
    assertEquals("callback [null]", host.runAndAwait("WeChatShareModule.getString [\"extInfo\"]", "callback", 2000));
  }
}
