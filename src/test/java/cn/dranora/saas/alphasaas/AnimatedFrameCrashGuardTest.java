/*
 * Checks the crash guard that MainApplication installs on React Native's exception path. An
 * IllegalStateException whose single stack frame is runAnimationStep in the animated
 * FrameBasedAnimationDriver must be absorbed and written to app.log under the guard's tags. Any
 * other exception, including the same message thrown from another class, must still reach the
 * default handler and come back out as a RuntimeException.
 */
package cn.dranora.saas.alphasaas;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class AnimatedFrameCrashGuardTest {

  /**
   * Builds the exception the guard matches on: the fixed message plus exactly one stack frame in
   * runAnimationStep of the given class, so the two tests differ only in that class name.
   */
  private static IllegalStateException negativeFrame(String driverClass) {
    IllegalStateException e = new IllegalStateException("Calculated frame index should never be lower than 0");
    e.setStackTrace(new StackTraceElement[] {new StackTraceElement(driverClass, "runAnimationStep", "X.java", 1)});
    return e;
  }

  @Test
  public void negativeFrameFromTheDriverIsAbsorbedAndLogged() throws Exception {
    // MainApplication installs the guard; the host calls it once the context is up, as React Native does.
    JsHost host = new JsHost(null).start(MainActivity.class);
    // The driver's exception arrives wrapped in a RuntimeException, so the guard has to inspect
    // the cause and not only the thrown object.
    host.reactContext.handleException(new RuntimeException(negativeFrame("com.facebook.react.animated.FrameBasedAnimationDriver")));
    host.idle(50);
    File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "AppLogs/app.log");
    String content = "";
    // Logging happens off the test thread, so the test polls up to 200 times at 10 ms, about two
    // seconds, until the tag shows up.
    for (int i = 0; i < 200 && !content.contains("[negativeFrameIndex]"); i++) {
      Thread.sleep(10);
      if (log.exists()) content = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }
    assertTrue(content, content.contains("[AnimatedFrameCrashGuard][") && content.contains("[negativeFrameIndex]"));
  }

  @Test
  public void otherExceptionsGoToTheDefaultHandler() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    assertThrows(RuntimeException.class, () -> host.reactContext.handleException(new IllegalStateException("other")));
    // Same message thrown from elsewhere is not the driver's.
    assertThrows(RuntimeException.class, () -> host.reactContext.handleException(negativeFrame("com.example.Other")));
  }
}
