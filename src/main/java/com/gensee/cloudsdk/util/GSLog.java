/*
 * Logs SDK messages to the Android log, to LogTracker and, after initLog, to a file, with every
 * file write run on the shared single-thread ThreadPool. Each level method wraps the message in
 * square brackets under one fixed tag and hands it to writeLogtoFile. That method stamps the time
 * on the caller's thread and queues the write. initLog queues closing the old writer, prepares and
 * prunes the log folder, then queues opening the new file, so the close runs before the open and
 * writes queued in between are dropped.
 */
package com.gensee.cloudsdk.util;

import android.content.Context;
import android.util.Log;

import com.gensee.cloudsdk.SDKConfig;
import com.calvovex.logtracker.LogTracker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GSLog {
    private static final int LEVEL_I = 0;
    private static final int LEVEL_D = 1;
    private static final int LEVEL_W = 2;
    private static final int LEVEL_E = 3;
    private static boolean isInited = false;
    private static final String LOG_APP = "app-";
    private static final String GS_TAG = "CloudSDK";
    /**
     * Replaced by initLog with the folder from GSFileUtil.getDocumentDir, which ends with a
     * separator so a file name can be appended.
     */
    public static String MYLOG_PATH_SDCARD_DIR = "/sdcard/gensee/log/";
    public static String logAppFileName = "";

    private static SimpleDateFormat myLogFileNameSdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private static SimpleDateFormat myLogTimeSdf = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Shared file writer; it is opened, written and closed only from tasks on the pool thread.
     */
    private static BufferedWriter out;

    public static void action(int id, String msg) {
        if (null == msg) {
            return;
        }
        msg = '[' + msg + ']';
        Log.i(GS_TAG, msg);
        LogTracker.INSTANCE.info(id, GS_TAG, msg);
        writeLogtoFile("I", GS_TAG, msg);
    }

    public static void d(String msg) {
        if (null == msg) {
            return;
        }
        msg = '[' + msg + ']';
        Log.d(GS_TAG, msg);
        LogTracker.INSTANCE.debug(GS_TAG, msg);
        writeLogtoFile("D", GS_TAG, msg);
    }


    public static void network(String msg) {
        if (null == msg) {
            return;
        }
        msg = '[' + msg + ']';
        // Network messages skip the Android log and go only to LogTracker and the file.
        LogTracker.INSTANCE.info(1102, GS_TAG, msg);
        writeLogtoFile("I", GS_TAG, msg);
    }


    private static void writeLogtoFile(final String level, final String tag, final String msg) {
        if (!isInited) {
            return;
        }
        if (msg == null) {
            return;
        }
        Date nowtime = new Date();
        final String time;
        // SimpleDateFormat is not thread-safe, so the shared formatter is locked; the time is
        // taken here so the line shows when the call was made, not when the queued write runs.
        synchronized (myLogTimeSdf) {
            time = myLogTimeSdf.format(nowtime);
        }

        try {
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    StringBuilder sb = new StringBuilder();
                    sb.append('[').append(time).append(']');
                    sb.append('[').append(level).append(']');
                    sb.append('[').append(tag).append(']').append(msg).append('\n');
                    // Lines queued while out is null are dropped. Each write is flushed so the
                    // line reaches the file at once.
                    if (out != null) {
                        try {
                            out.write(sb.toString());
                            out.flush();
                        } catch (IOException writeError) {
                            writeError.printStackTrace();
                        }
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void d(String tag, String msg) {
        // Builds "tag] : [msg" so the bracketing in d(String) gives "[tag] : [msg]"; e.g. d("Net",
        // "ok") writes the file line [12:00:00.000][D][CloudSDK][Net] : [ok].
        d(tag + "] : [" + msg);
    }

    public static void d(String tag, String msg, String msg2) {
        d(tag, msg + "]-[" + msg2);
    }

    public static void w(String tag, String msg) {
        w(tag + "] : [" + msg);
    }

    public static void w(final String TAG, final Throwable e) {
        // The stack trace is rendered on the pool thread, and the nested w call then queues its
        // file write behind this task.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                w(TAG + "] : [" + Log.getStackTraceString(e));
            }
        });
    }

    public static void w(String msg) {
        if (null == msg) {
            return;
        }
        msg = '[' + msg + ']';
        // Warnings and errors reach the Android log only when Log.isLoggable allows that level for
        // the tag; LogTracker and the file receive them regardless.
        if (isLoggable(Log.WARN)) {
            Log.w(GS_TAG, msg);
        }
        LogTracker.INSTANCE.warn(GS_TAG, msg);
        writeLogtoFile("W", GS_TAG, msg);
    }

    private static boolean isLoggable(int level) {
        return Log.isLoggable(GS_TAG, level);
    }

    public static void e(Throwable e) {
        e("", e);
    }

    public static void e(final String TAG, final Throwable e) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                e(TAG, Log.getStackTraceString(e));
            }
        });
    }

    public static void e(String tag, String msg) {
        e(tag + "] : [" + msg);
    }

    public static void e(String msg) {
        if (null == msg) {
            return;
        }
        msg = '[' + msg + ']';
        if (isLoggable(Log.ERROR)) {
            Log.e(GS_TAG, msg);
        }
        LogTracker.INSTANCE.error(GS_TAG, msg);
        writeLogtoFile("E", GS_TAG, msg);

    }

    public static void i(String tag, String msg) {
        i(tag + "] : [" + msg);
    }

    public static void i(String msg) {
        if (null == msg) {
            return;
        }
        msg = '[' + msg + ']';
        Log.i(GS_TAG, msg);
        LogTracker.INSTANCE.info(1000, GS_TAG, msg);
        writeLogtoFile("I", GS_TAG, msg);
    }

    public static void initLog(Context context) {
        initLog(context, null);
    }

    public static void initLog(Context context, String fileName) {
        // Re-initializing flushes and closes the previous writer on the pool thread, after the
        // writes already queued.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (null != out) {
                    try {
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    out = null;
                }
            }
        });
        // Log folder with trailing separator; on API levels above 19 it lies in the app's
        // documents folder.
        MYLOG_PATH_SDCARD_DIR = GSFileUtil.getDocumentDir(context, "log");
        File f = new File(MYLOG_PATH_SDCARD_DIR);
        if (!f.exists()) {
            boolean dirSucc = f.mkdirs();
            if (!dirSucc) {
                return;
            }
        }
        // Before the new file is made, files in the log folder at least 259,200,000 ms (three
        // days) old are deleted.
        GSFileUtil.deleteFileByTime(f, System.currentTimeMillis(), 3 * 24 * 60 * 60 * 1000L);

        if (fileName == null) {
            // The default name is "app-" plus the current time to the millisecond
            // (yyyyMMddHHmmssSSS) and ".log", so starts at different milliseconds get different
            // files.
            fileName = "app-" + myLogFileNameSdf.format(new Date()) + ".log";
        }
        logAppFileName = MYLOG_PATH_SDCARD_DIR + fileName;
        final File file = new File(logAppFileName);

        boolean created = false;
        try {
            // createNewFile also returns false when the file already exists, so the warning is
            // logged then too; the writer below opens in append mode either way.
            created = file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!created) {
                w(logAppFileName + " is open faild");
            }
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Set on the pool thread, so writeLogtoFile calls made before this task runs
                // return early and are not written.
                isInited = true;
                try {
                    out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The version line is logged in finally, whether or not the writer opened; its
                    // file line is queued and written only if out is set.
                    i(SDKConfig.getSDKVersionInfo());
                }
            }
        });
    }
}
