/*
 * Part of the stand-in for the host: Android gives every process a default uncaught-exception
 * handler (it logs the crash and ends the process); Robolectric gives none, and runs every test in
 * one process. This runner sets, before each test's application starts, a handler that reports the
 * crash on standard error, so that the app's own handler (CrashLogWriter) has one to hand on to,
 * as in a new process on a device.
 */
package jshost;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

public class HostTestRunner extends RobolectricTestRunner {
  private static final Thread.UncaughtExceptionHandler PROCESS_HANDLER = (thread, error) -> {
    System.err.println("uncaught exception on " + thread.getName() + ":");
    error.printStackTrace();
  };

  public HostTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
    Thread.setDefaultUncaughtExceptionHandler(PROCESS_HANDLER);
    super.beforeTest(sandbox, method, bootstrappedMethod);
  }
}
