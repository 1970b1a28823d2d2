/*
 * Captures uncaught Java exceptions into timestamped crash-*.txt files under the app's external
 * files directory, then lets the previously installed default handler run. install first prunes
 * older crash files down to the newest five, then chains itself in front of the saved handler. On
 * a crash, writeCrashFile writes a header, the full stack trace and up to 200 lines of this
 * process's logcat. The logcat lines are read through a helper thread with a three-second limit.
 * The finished file is cut back to 512 KiB if it grew past that.
 */
package cn.dranora.saas.alphasaas;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 记录 Java 层未捕获异常（堆栈 + logcat 尾部）到 AppLogs 目录下的 crash-*.txt，
 * 然后交给原有的 defaultUncaughtExceptionHandler。
 */
public class CrashLogWriter {

  private static final String TAG = "CrashLogWriter";
  private static final String LOG_DIR_NAME = "AppLogs";
  private static final String CRASH_PREFIX = "crash-";
  private static final int MAX_RETAINED_FILES = 5;
  private static final int LOGCAT_TAIL_LINES = 200;
  private static final int LOGCAT_TIMEOUT_SECONDS = 3;
  /** 单份崩溃文件上限（堆栈 + logcat 尾部） */
  private static final int MAX_FILE_BYTES = 512 * 1024;

  /**
   * install sets this to whichever handler was current. If that was null, the crash path ends the
   * process with exit code 2 instead.
   */
  private static Thread.UncaughtExceptionHandler defaultHandler;

  public static void install(Context context) {
    Context appContext = context.getApplicationContext();
    // Pruning runs only at install, so after a new crash the directory can hold six files until
    // the next install.
    trimOldCrashFiles(appContext);
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      try {
        // Writing is wrapped so that a failure here never stops the chained handler in the finally
        // block from running.
        writeCrashFile(appContext, t, e);
      } catch (Throwable ex) {
        Log.e(TAG, "Failed to write crash log", ex);
      } finally {
        if (defaultHandler != null) {
          defaultHandler.uncaughtException(t, e);
        } else {
          System.exit(2);
        }
      }
    });
  }

  private static File getLogDir(Context context) {
    // The mkdirs result is not checked. If the directory cannot be created, the FileWriter below
    // throws and the error is only logged.
    File dir = new File(context.getExternalFilesDir(null), LOG_DIR_NAME);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  private static void writeCrashFile(Context context, Thread thread, Throwable throwable)
    throws IOException {
    File dir = getLogDir(context);
    SimpleDateFormat fileNameFmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    // The file name encodes the crash time to the second, formatted with the default locale.
    File file = new File(dir, CRASH_PREFIX + fileNameFmt.format(new Date()) + ".txt");
    SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    StringWriter sw = new StringWriter();
    throwable.printStackTrace(new PrintWriter(sw));
    String stack = sw.toString();

    // Collected before the file is opened. This step can take up to the three-second logcat limit.
    String logcatTail = collectLogcatTail();

    try (FileWriter writer = new FileWriter(file)) {
      writer
        .append("time=")
        .append(timeFmt.format(new Date()))
        .append('\n');
      writer.append("thread=").append(thread != null ? thread.getName() : "unknown").append('\n');
      writer.append("android=").append(String.valueOf(Build.VERSION.SDK_INT)).append(" (")
        .append(Build.VERSION.RELEASE).append(")\n");
      writer.append("device=").append(Build.MANUFACTURER).append(' ')
        .append(Build.MODEL).append('\n');
      try {
        writer.append("version=").append(BuildConfig.VERSION_NAME).append('\n');
      } catch (Throwable ignored) {
      }
      writer.append("\n--- stack trace ---\n").append(stack);
      writer.append("\n--- logcat (tail) ---\n");
      writer.append(logcatTail != null ? logcatTail : "(logcat unavailable)\n");
    }

    // The check is on the size actually written. The cap is 512 * 1024 = 524288 bytes.
    if (file.length() > MAX_FILE_BYTES) {
      truncateFile(file, MAX_FILE_BYTES);
    }
  }

  private static void truncateFile(File file, int maxBytes) throws IOException {
    byte[] bytes = Files.readAllBytes(file.toPath());
    if (bytes.length <= maxBytes) {
      return;
    }
    // Keeps the head of the file, so the header and stack trace survive and the end of the logcat
    // section is what gets cut. The cut can fall inside a multi-byte character.
    byte[] kept = Arrays.copyOf(bytes, maxBytes);
    Files.write(file.toPath(), kept);
  }

  private static String collectLogcatTail() {
    Process process = null;
    try {
      int pid = android.os.Process.myPid();
      // -d dump and exit; -t last N lines; --pid 只取本进程的日志
      process = new ProcessBuilder(
        "logcat",
        "-d",
        "-t",
        String.valueOf(LOGCAT_TAIL_LINES),
        "--pid",
        String.valueOf(pid)
      )
        .redirectErrorStream(true)
        .start();
      final Process proc = process;
      final StringBuilder sb = new StringBuilder();
      // Output is drained on a separate thread so the wait below can time out. Reading stops once
      // more than MAX_FILE_BYTES / 2 = 262144 characters are buffered, after a truncation marker
      // is appended.
      Thread readerThread = new Thread(() -> {
        try (
          BufferedReader reader = new BufferedReader(
            new InputStreamReader(proc.getInputStream())
          )
        ) {
          String line;
          while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
            if (sb.length() > MAX_FILE_BYTES / 2) {
              sb.append("...(truncated)\n");
              break;
            }
          }
        } catch (IOException ignored) {
        }
      }, "logcat-reader");
      readerThread.setDaemon(true);
      readerThread.start();
      // Returns false after three seconds if logcat has not exited. In that case the partly read
      // buffer is discarded and a timeout marker is returned.
      boolean finished = process.waitFor(LOGCAT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      if (!finished) {
        process.destroy();
        return "(logcat timeout)\n";
      }
      // join makes sure every line read before exit is in the builder before it is returned.
      readerThread.join();
      return sb.toString();
    } catch (Throwable t) {
      return "(logcat error: " + t.getMessage() + ")\n";
    } finally {
      // Runs on every path, including success, timeout and error.
      if (process != null) {
        process.destroy();
      }
    }
  }

  /** 仅保留最近 {@link #MAX_RETAINED_FILES} 份 crash-*.txt */
  static void trimOldCrashFiles(Context context) {
    try {
      File dir = getLogDir(context);
      File[] files = dir.listFiles();
      if (files == null) {
        return;
      }
      // Sorted newest first by last-modified time. Only regular files with the crash- prefix
      // count, so other files in AppLogs are kept.
      File[] crashFiles = java.util.stream.Stream
        .of(files)
        .filter(f -> f.isFile() && f.getName().startsWith(CRASH_PREFIX))
        .sorted(Comparator.comparingLong(File::lastModified).reversed())
        .toArray(File[]::new);
      // Example: with eight crash files, indexes 5 to 7 (the three oldest) are deleted. Five or
      // fewer files means nothing is deleted. Failed deletes are ignored.
      for (int i = MAX_RETAINED_FILES; i < crashFiles.length; i++) {
        crashFiles[i].delete();
      }
    } catch (Throwable t) {
      Log.w(TAG, "trimOldCrashFiles failed", t);
    }
  }
}
