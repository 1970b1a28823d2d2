/*
 * Part of the stand-in for the host: Android gives every process a default uncaught-exception
 * handler (it logs the crash and ends the process); Robolectric gives none. This runner sets one
 * that reports the crash on standard error, so that the app's own handler (CrashLogWriter) has one
 * to hand on to, as on a device.
 */
package jshost;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostTestRunner extends RobolectricTestRunner {
  public HostTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
    if (Thread.getDefaultUncaughtExceptionHandler() == null) {
      Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
        System.err.println("uncaught exception on " + thread.getName() + ":");
        error.printStackTrace();
      });
    }
  }
}
