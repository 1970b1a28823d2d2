/*
 * Part of the stand-in for the host: Android gives every process a default uncaught-exception
 * handler (it logs the crash and ends the process); Robolectric gives none. This runner sets one
 * that reports the crash on standard error, so that the app's own handler (CrashLogWriter) has one
 * to hand on to, as on a device.
 */
package jshost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;

public class HostTestRunner extends RobolectricTestRunner {
  private static final Thread.UncaughtExceptionHandler PROCESS_HANDLER = (thread, error) -> {
    System.err.println("uncaught exception on " + thread.getName() + ":");
    error.printStackTrace();
  };

  public HostTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  /** Each test is a new process: it starts with Android's handler, not the last test's app's. */
  @Override
  protected Statement methodBlock(FrameworkMethod method) {
    Statement test = super.methodBlock(method);
    return new Statement() {
      @Override
      public void evaluate() throws Throwable {
        Thread.setDefaultUncaughtExceptionHandler(PROCESS_HANDLER);
        test.evaluate();
      }
    };
  }
}
