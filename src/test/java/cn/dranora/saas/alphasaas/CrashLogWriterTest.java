/*
 * Checks CrashLogWriter. Once installed, it must write an uncaught exception to a crash- file in
 * AppLogs, with the version, the stack trace and a logcat tail, and then pass the same exception
 * on to the handler that was in place before install. Install also prunes old crash files down to
 * the five newest by modification time and leaves other files, such as app.log, alone.
 */
package cn.dranora.saas.alphasaas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jshost.HostTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class CrashLogWriterTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final File logDir = new File(app.getExternalFilesDir(null), "AppLogs");

  /**
   * Empties AppLogs before each test so that crash file counts start at zero.
   */
  @Before
  public void emptyLogDir() {
    File[] files = logDir.listFiles();
    if (files != null) for (File file : files) file.delete();
  }

  /**
   * Sorted by name so the order is stable, since listFiles gives no order guarantee.
   */
  private File[] crashFiles() {
    File[] files = logDir.listFiles((dir, name) -> name.startsWith("crash-"));
    Arrays.sort(files);
    return files;
  }

  @Test
  public void uncaughtExceptionIsWrittenThenHandedOn() throws Exception {
    List<Throwable> handedOn = new ArrayList<>();
    Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
    // Swaps in a recording handler so the test can see what CrashLogWriter hands on, and so the
    // crash never reaches the runner.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    CrashLogWriter.install(app);
    IllegalStateException crash = new IllegalStateException("boom");
    try {
      // Calls whatever handler install just put in place, as the runtime would for a thread that
      // died.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    } finally {
      // Restores the runner's handler even if the call throws, because the default handler is
      // shared by the whole process.
      Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    assertEquals(List.of(crash), handedOn);
    File[] files = crashFiles();
    assertEquals(1, files.length);
    String text = new String(Files.readAllBytes(files[0].toPath()));
    assertTrue(text, text.contains("version=34.4"));
    assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
    assertTrue(text, text.contains("--- logcat (tail) ---"));
  }

  @Test
  public void installKeepsTheFiveNewestCrashFiles() throws Exception {
    logDir.mkdirs();
    List<String> names = new ArrayList<>();
    for (int i = 0; i < 7; i++) {
      File file = new File(logDir, "crash-2026010" + i + "_000000.txt");
      Files.write(file.toPath(), new byte[] {1});
      // Modification times rise with i, one second apart, so files 0 and 1 are the oldest. Pruning
      // by time must drop those two and keep indexes 2 to 6, which is exactly what subList(2, 7)
      // names.
      file.setLastModified(1_700_000_000_000L + i * 1000L);
      names.add(file.getName());
    }
    // A non-crash file in the same folder that pruning must leave untouched.
    File other = new File(logDir, "app.log");
    Files.write(other.toPath(), new byte[] {1});

    CrashLogWriter.install(app);

    String[] kept = Arrays.stream(crashFiles()).map(File::getName).toArray(String[]::new);
    assertArrayEquals(names.subList(2, 7).toArray(), kept);
    assertTrue(other.exists());
  }
}
