/*
 * Exercises WeChatShareModule.shareLocalFile from JavaScript with a real crash log written by an
 * uncaught exception. The success test fakes an installed WeChat, then inspects the intent the
 * share starts: its target component, the SendMessageToWX request rebuilt from its extras, and the
 * FileProvider URI, which is queried to prove it maps back to the crash file. The refusal test
 * checks path and file-name rules and the missing-app case, each reported as a one-element
 * callback with an error text, with no activity started.
 */
package cn.dranora.saas.alphasaas.wechatsharemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import cn.dranora.saas.alphasaas.MainActivity;
import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class WeChatShareModuleTest {

  /** A crash of some thread: CrashLogWriter writes AppLogs/crash-*.txt, the newest is returned. */
  private static File crashFile() throws Exception {
    // The thread dies of an uncaught exception, and join waits for it to end so the crash log is
    // written before the folder is listed.
    Thread crashing = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    crashing.start();
    crashing.join();
    File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "AppLogs");
    // The newest file is taken because earlier tests may have left crash logs there; get() fails
    // the test if there is none.
    return Arrays.stream(dir.listFiles((d, name) -> name.startsWith("crash-")))
      .max(Comparator.comparingLong(File::lastModified)).get();
  }

  /** WeChat installed as Android has it: its package, signed with WeChat's certificate. */
  private static void installWeChat() throws Exception {
    // The SDK's private signature constant is read so the fake package carries the very
    // certificate the SDK compares against.
    Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
    certificate.setAccessible(true);
    PackageInfo weChat = new PackageInfo();
    weChat.packageName = "com.tencent.mm";
    weChat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
  }

  /** FileProvider keeps its roots for the process; each test's files lie in a new folder. */
  private static void newProcess() throws Exception {
    Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    // Clearing the static cache makes FileProvider read its roots again against this test's files
    // folder instead of reusing roots that point at an earlier one.
    cache.setAccessible(true);
    ((java.util.Map<?, ?>) cache.get(null)).clear();
  }

  private static String share(JsHost host, Object path) {
    // The path is JSON-encoded as the single argument, and the host waits up to 3 seconds for the
    // callback line.
    return host.runAndAwait("WeChatShareModule.shareLocalFile [" + JsHost.Json.write(String.valueOf(path)) + "]", "callback", 3000);
  }

  @Test
  public void shareLocalFileSendsTheCrashLogToWeChatThroughTheFileProvider() throws Exception {
    newProcess();
    JsHost host = new JsHost(null).start(MainActivity.class);
    File crash = crashFile();
    installWeChat();
    // [null,true] means no error and a successful send.
    assertEquals("callback [null,true]", share(host, crash));

    Application app = RuntimeEnvironment.getApplication();
    Intent sent = shadowOf(app).getNextStartedActivity();
    assertEquals("com.tencent.mm/.plugin.base.stub.WXEntryActivity", sent.getComponent().flattenToShortString());
    SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
    assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    assertEquals(crash.getName(), req.message.title);
    Uri uri = Uri.parse(((WXFileObject) req.message.mediaObject).filePath);
    assertEquals("cn.dranora.saas.alphasaas.fileprovider", uri.getAuthority());
    // The URI WeChat gets resolves to the crash file through the app's FileProvider (paths: AppLogs/).
    try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals(crash.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
    }
  }

  @Test
  public void shareLocalFileRefusesOtherFilesAndAMissingWeChat() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    File crash = crashFile();
    File logDir = crash.getParentFile();
    // AppLogsX shares the AppLogs prefix, so a bare string-prefix check would let it through; the
    // test expects it rejected.
    File sibling = new File(logDir.getParentFile(), "AppLogsX/crash-1.txt");
    sibling.getParentFile().mkdirs();
    Files.write(sibling.toPath(), new byte[] {1});
    assertEquals("callback [\"invalid path\"]", share(host, sibling));
    // Reaching the same file through .. from inside AppLogs is rejected too, so the path is judged
    // after .. is resolved.
    assertEquals("callback [\"invalid path\"]", share(host, logDir + "/../AppLogsX/crash-1.txt"));
    // Files inside AppLogs are still refused unless they are existing crash-* files: app.log fails
    // on its name, crash-none.txt because it was never created.
    assertEquals("callback [\"invalid crash log file\"]", share(host, new File(logDir, "app.log")));
    assertEquals("callback [\"invalid crash log file\"]", share(host, new File(logDir, "crash-none.txt")));
    // WeChat was never installed in this test, so the real crash file passes the path checks and
    // fails only on the missing app.
    assertEquals("callback [\"wechat not installed\"]", share(host, crash));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
