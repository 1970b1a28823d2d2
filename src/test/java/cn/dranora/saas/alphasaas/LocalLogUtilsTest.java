/*
 * Checks LocalLogUtils, which appends lines to AppLogs/app.log off the calling thread. Lines must
 * land in call order, as a bracketed prefix, then level, tag, another bracketed field and the
 * third argument, then the message. A log already at 5 MiB is moved to a timestamped history file
 * before the next line starts a fresh app.log.
 */
package cn.dranora.saas.alphasaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import jshost.HostTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class LocalLogUtilsTest {
  private final File logDir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "AppLogs");
  private final File appLog = new File(logDir, "app.log");

  @Before
  public void emptyLogDir() {
    File[] files = logDir.listFiles();
    if (files != null) for (File file : files) file.delete();
  }

  /**
   * Polls for up to two seconds; a missing file means the log is not written yet or is
   * mid-rotation, so the read is retried.
   */
  private String waitForLog(String text) throws Exception {
    for (int i = 0; i < 200; i++) {
      try {
        String content = new String(Files.readAllBytes(appLog.toPath()), "UTF-8");
        if (content.contains(text)) return content;
      } catch (NoSuchFileException rotatingOrNotYetWritten) {
      }
      Thread.sleep(10);
    }
    throw new AssertionError("not logged: " + text);
  }

  @Test
  public void linesAreAppendedInOrder() throws Exception {
    // MainApplication.onCreate has run init.
    LocalLogUtils.saveLog("Info", "Tag", "first", "one");
    LocalLogUtils.saveLog("Error", "Tag", "second", "two");
    String content = waitForLog("two");
    String[] lines = content.split("\n");
    // Exactly two lines are expected, so nothing else may have written to app.log after the
    // directory was emptied.
    assertEquals(2, lines.length);
    assertTrue(lines[0], lines[0].matches("\\[.+] \\[Info]\\[Tag]\\[.+]\\[first]: one"));
    // Splitting on "][" puts the line's variable field at index 2; reusing it makes the rest of
    // the suffix an exact match.
    assertTrue(lines[1], lines[1].endsWith("[Error][Tag][" + lines[1].split("\\]\\[")[2] + "][second]: two"));
  }

  @Test
  public void fullLogIsRotatedBeforeTheNextLine() throws Exception {
    logDir.mkdirs();
    try (RandomAccessFile file = new RandomAccessFile(appLog, "rw")) {
      // Sizes app.log to exactly 5 MiB without writing content, the size that must trigger
      // rotation on the next save.
      file.setLength(5 * 1024 * 1024);
    }
    LocalLogUtils.saveLog("Info", "Tag", "m", "after rotation");
    String content = waitForLog("after rotation");
    // The new app.log begins with this line rather than with leftover bytes.
    assertTrue(content.startsWith("["));
    // History files are named as eight digits, an underscore, six digits and .log. Exactly one
    // must exist, holding the old 5 MiB intact.
    File[] history = logDir.listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}\\.log"));
    assertEquals(1, history.length);
    assertEquals(5 * 1024 * 1024, history[0].length());
  }
}
