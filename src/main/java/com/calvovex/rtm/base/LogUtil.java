/*
 * Static logging facade that sends each message to logcat, to an optional external callback and to
 * day-named text files. Every level method first passes the text through buildMessage, which
 * prefixes the thread id and hands it to toFile: on a background executor for ordinary levels, or
 * on the calling thread for exception(). toFile picks the log or exception subfolder, creates the
 * folders and the day's file as needed, deletes expired files of the same naming pattern and
 * appends one timestamped line. The enable flag, the callback and the three path strings are
 * shared static state.
 */
package com.calvovex.rtm.base;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calvovex.rtm.base.thread.ThreadExecutorFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    protected static final String TAG = "VisionSDK";
    /**
     * Retention window in days for toFile; files dated on the day this many days ago, or earlier,
     * are deleted.
     */
    private static final int defaultSaveDays = 7;
    private static ExternalCallBack externalCallBack = null;
    private static final boolean isToFile = true;
    /**
     * Mutable so initLogPath can repoint it; the two derived paths below are computed once at
     * class load from its initial value and must be rebuilt together with it.
     */
    public static String SAVE_LOG_DIR_PATH = "";
    public static String SAVE_LOG_PATH = SAVE_LOG_DIR_PATH
            + "/log";
    public static String SAVE_EXCEPTION_PATH = SAVE_LOG_DIR_PATH
            + "/exception";

    /**
     * Call before any logging; it rebuilds all three paths under the app's external cache
     * directory, or the internal cache directory when that is unavailable. Files written earlier
     * went to the root-based paths.
     */
    public static void initLogPath(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        SAVE_LOG_DIR_PATH = new StringBuilder(
                cacheDir.getAbsolutePath()).append("/Log")
                .toString();
        SAVE_LOG_PATH = SAVE_LOG_DIR_PATH + "/log";
        SAVE_EXCEPTION_PATH = SAVE_LOG_DIR_PATH + "/exception";
    }

    /**
     * Gets every v, d, i, w and e call whether or not logging is enabled; level is one of the
     * letters V, D, I, W or E, and message already carries the thread prefix. exception() never
     * reaches it.
     */
    public interface ExternalCallBack {
        void onLog(String logLevel, String tag, String message);
    }

    /**
     * Returns msg prefixed with the calling thread's id, e.g. "hello" on thread 1234 becomes
     * "thread(1234):hello", and sends the same text to the file; it runs even when logging is
     * disabled, so level calls still reach disk.
     */
    private static String buildMessage(String msg, boolean exception) {
        StackTraceElement caller = new Throwable().fillInStackTrace()
                .getStackTrace()[2];
        int tid = android.os.Process.myTid();
        StringBuffer sb = new StringBuffer();
        sb.append("thread(").append(tid).append("):");
        sb.append(msg);
        // Exception entries are written synchronously on the calling thread; other levels are
        // queued on the shared cache executor so the caller returns before any disk I/O.
        if (exception == true) {
            toFile(sb.toString(), exception);
        } else {
            ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(
                    new Runnable() {
                        public void run() {
                            toFile(sb.toString(), exception);
                        }
                    });
        }
        return sb.toString();
    }

    /**
     * Gates only logcat output and exception(); file writing and the callback for the level
     * methods happen regardless.
     */
    private static boolean disable = false;

    public static boolean isEnabled() {
        return !disable;
    }

    public static void setEnable(boolean enable) {
        LogUtil.disable = !enable;
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String msg, Throwable tr) {
        v(TAG, msg, tr);
    }

    /**
     * Shared shape of all five level methods: build the message, which also schedules the file
     * write, print to logcat only when enabled, then forward to the callback if one is set.
     */
    public static void v(String tag, String msg, Throwable tr) {
        msg = buildMessage(msg, false);
        if (isEnabled()) {
            Log.v(tag, msg, tr);
        }
        if (externalCallBack != null) {
            externalCallBack.onLog("V", tag, msg);
        }

    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String msg, Throwable tr) {
        d(TAG, msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        msg = buildMessage(msg, false);
        if (isEnabled()) {
            Log.d(tag, msg, tr);
        }
        if (externalCallBack != null) {
            externalCallBack.onLog("D", tag, msg);
        }

    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    /**
     * The first argument is passed on as the message, with TAG as the tag.
     */
    public static void i(String tag, Throwable tr) {
        i(TAG, tag, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        msg = buildMessage(msg, false);
        if (isEnabled()) {
            Log.i(tag, msg, tr);
        }
        if (externalCallBack != null) {
            externalCallBack.onLog("I", tag, msg);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    /**
     * The first argument is passed on as the message, with TAG as the tag.
     */
    public static void e(String tag, Throwable tr) {

        e(TAG, tag, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        msg = buildMessage(msg, false);
        if (isEnabled()) {
            Log.e(tag, msg, tr);
        }
        if (externalCallBack != null) {
            externalCallBack.onLog("E", tag, msg);
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    /**
     * The first argument is passed on as the message, with TAG as the tag.
     */
    public static void w(String tag, Throwable tr) {
        w(TAG, tag, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        msg = buildMessage(msg, false);
        if (isEnabled()) {
            Log.w(tag, msg, tr);
        }
        if (externalCallBack != null) {
            externalCallBack.onLog("W", tag, msg);
        }
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    /**
     * Writes only to the exception folder, synchronously, and only while enabled; nothing goes to
     * logcat or the callback.
     */
    public static void exception(String msg) {
        if (isEnabled()) {
            buildMessage(msg, true);
        }
    }

    private static void toFile(String msg, boolean excetpion) {
        // Nothing is written unless external storage reports mounted, which holds even when the
        // paths point into the internal cache.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        // Day key for file names; yyyy-MM-dd keeps string order equal to date order, which the
        // cleanup below relies on.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDay = dayFormat.format(new Date(System
                .currentTimeMillis()));

        // 判断日志文件夹是否存在
        File logDir = new File(SAVE_LOG_DIR_PATH);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        // 判断异常日志文件夹是否存在
        File exceptionDir = new File(SAVE_EXCEPTION_PATH);
        if (!exceptionDir.exists()) {
            // If mkdirs fails, a fresh File is checked again so a folder created meanwhile by a
            // concurrent write counts, and one more mkdirs is tried otherwise.
            if (!exceptionDir.mkdirs()) {
                exceptionDir = new File(SAVE_EXCEPTION_PATH);
                if (!exceptionDir.exists()) {
                    exceptionDir.mkdirs();
                }

            }
        }
        // 判断普通日志文件夹是否存在
        File normalLogDir = new File(SAVE_LOG_PATH);
        if (!normalLogDir.exists()) {
            if (!normalLogDir.mkdirs()) {
                normalLogDir = new File(SAVE_LOG_PATH);
                if (!normalLogDir.exists()) {
                    normalLogDir.mkdirs();
                }

            }
        }
        File file;
        if (excetpion) {
            file = new File(SAVE_EXCEPTION_PATH + "/VisionSDK_" + currentDay + ".txt");
        } else {
            file = new File(SAVE_LOG_PATH + "/VisionSDK_" + currentDay + ".txt");
        }

        // The day's file is created only if the top folder exists; an IOException here abandons
        // this entry.
        if (logDir.exists() && logDir.isDirectory()) {
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // 删除过期日志文件
        String defaultDeleteDay = dayFormat.format(new Date(System
                .currentTimeMillis()
                - defaultSaveDays * 24 * 60 * 60 * 1000));
        // Cleanup scans only the folder being written to. The cutoff is now minus 7 * 24 * 60 * 60
        // * 1000 = 604800000 ms, which still fits in an int.
        File deleteDir = new File(excetpion ? SAVE_EXCEPTION_PATH : SAVE_LOG_PATH);
        File[] oldFiles = deleteDir.listFiles();
        if (oldFiles != null) {
            String deleteName = "VisionSDK_" + defaultDeleteDay + ".txt";
            for (File deleteFile : oldFiles) {
                String name = deleteFile.getName();
                // Names shaped VisionSDK_yyyy-MM-dd.txt (24 characters) are compared as strings
                // with the cutoff name; equal length makes this a date comparison, so the cutoff
                // day and every earlier day are deleted while the six newer days stay.
                if (name.startsWith("VisionSDK_") && name.endsWith(".txt")
                        && name.length() == deleteName.length()
                        && name.compareTo(deleteName) <= 0) {
                    deleteFile.delete();
                }
            }
        }

        // 写文件
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            // 输出日志
            String strSysTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                    .format(new Date(System.currentTimeMillis()));
            // Each line starts with a yyyy-MM-dd HH:mm:ss.SSS timestamp and a space, followed by
            // the thread-prefixed text.
            msg = strSysTime + " " + msg;
            if (file.exists() && file.canWrite()) {
                // Opened in append mode so earlier lines of the day are kept; both writers are
                // flushed before the finally block closes them.
                fw = new FileWriter(file, true);
                bw = new BufferedWriter(fw);
                StringBuffer sb = new StringBuffer();
                sb.append(msg);
                bw.append(sb);
                bw.newLine();

                bw.flush();
                fw.flush();
            } else {
                Log.e(TAG, "Log file is not exist or can't write");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The text was already flushed, so any exception from closing is ignored.
            try {
                if (fw != null) {
                    fw.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 
     * @param externalCallBack
     *            the externalCallBack to set
     */
    public static void setExternalCallBack(ExternalCallBack externalCallBack) {
        // Passing null stops forwarding.
        LogUtil.externalCallBack = externalCallBack;
    }

};
