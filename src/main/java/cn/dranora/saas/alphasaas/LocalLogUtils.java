/*
 * Appends timestamped log lines to AppLogs/app.log under the app's external files directory and
 * rotates that file once it reaches 5 MB. init must store a Context before the first saveLog,
 * since finding the directory reads it. Each saveLog queues its write on one single-thread
 * executor, so lines are written in call order and the shared date formatter and the file are
 * touched only by that thread.
 */
package cn.dranora.saas.alphasaas;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalLogUtils {
    private static Context context;
    private static final String TAG = "LocalLogUtils";
    private static final String LOG_DIR_NAME = "AppLogs";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private static final int MAX_LOG_FILE_SIZE = 5 * 1024 * 1024; // 5MB
    private static ExecutorService executor = Executors.newSingleThreadExecutor(); // 单线程顺序写入

    // 初始化
    public static void init(Context context) {
        LocalLogUtils.context = context;
    }

    // 保存日志到文件
    public static void saveLog(String level, String tag, String method, String logMessage) {
        // Read on the caller's thread; inside the task this would name the executor's worker
        // instead.
        final String threadName = getCurrentThreadName();
        executor.execute(() -> {
            try {
                File logFile = getCurrentLogFile();
                String time = DATE_FORMAT.format(new Date());
                String logLine = String.format(Locale.getDefault(),
                        "[%s] [%s][%s][%s][%s]: %s\n",
                        time, level, tag, threadName, method, logMessage);

                // Append mode, closed after every line, so no writer stays open on a file that a
                // later rotation renames.
                try (FileWriter writer = new FileWriter(logFile, true)) {
                    writer.append(logLine);
                }
            } catch (IOException e) {
                Log.e(TAG, "保存日志失败: " + e.getMessage());
            }
        });
    }


    // 获取当前线程名称
    private static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    // 获取日志目录
    private static File getLogDir() {
        File dir = new File(context.getExternalFilesDir(null), LOG_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // 获取当前日志文件
    private static synchronized File getCurrentLogFile() throws IOException {
        File logDir = getLogDir();
        File mainLog = new File(logDir, "app.log");

        // 如果日志文件过大，重命名为历史文件
        if (mainLog.exists() && mainLog.length() >= MAX_LOG_FILE_SIZE) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String historyName = sdf.format(new Date()) + ".log";
            mainLog.renameTo(new File(logDir, historyName));
        }

        if (!mainLog.exists()) {
            mainLog.createNewFile();
        }
        return mainLog;
    }

    // 清理旧日志
    private static void cleanOldLogs() {
        File logDir = getLogDir();
        File[] files = logDir.listFiles();
        if (files == null) return;

        long now = System.currentTimeMillis();
        for (File file : files) {
            // 删除7天前的日志
            if (now - file.lastModified() > 7 * 24 * 3600 * 1000) {
                file.delete();
            }
        }
    }
}
