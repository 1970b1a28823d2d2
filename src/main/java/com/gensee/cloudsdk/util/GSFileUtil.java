/*
 * Builds and creates the storage folders the SDK writes into, computes a file's MD5 as hex, and
 * prunes old files by modification time. Each folder helper either ends in getFiledir or builds a
 * path under external storage. It then creates the folder if needed and returns the path with a
 * trailing separator, so a file name can be appended directly. GSLog uses getDocumentDir for its
 * log folder and deleteFileByTime to drop old logs.
 */
package com.gensee.cloudsdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class GSFileUtil {
    /**
     * 获取文件的md5值
     *
     * @param file 文件
     * @return 文件的md5值
     */
    public static String getMd5ByFile(File file) {
        FileInputStream fileInputStream = null;
        String value = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The whole file is memory-mapped read-only and fed to the digest in one update, so no
            // read loop is needed; any failure from here on leaves value null, which is what the
            // method then returns.
            MappedByteBuffer byteBuffer = fileInputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            BigInteger bi = new BigInteger(1, md5.digest());
            // Hex of a positive BigInteger drops leading zero digits, so it is padded back to
            // 32 characters.
            value = String.format("%032x", bi);
        } catch (Exception e) {
            e.printStackTrace();
            GSLog.e("GSFileUtil", e);
        } finally {
            // The stream is closed whatever happened above, and closing it also closes the channel
            // taken from it.
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    public static void closeStream(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getFileDir(Context context, String dir) {
        // Same layout as the newer branch of getDocumentDir, but under the app's movies folder on
        // every API level.
        return getFiledir(context, Environment.DIRECTORY_MOVIES, dir);
    }

    /**
     * Android系统版本高于4.4时保存到应用的文档目录
     * 否则保存到SD卡根目录下
     *
     * @param context 下载上下文信息
     * @param dir     文档保存路径
     * @return 文档全路径
     */
    public static String getDocumentDir(Context context, String dir) {
        // API levels above 19 (KITKAT) use the app's documents folder. Older levels build a path
        // under the external storage root, and this branch creates it when missing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            return getFiledir(context, Environment.DIRECTORY_DOCUMENTS, dir);
        }
        String path = getSDCardPath() + File.separator + "genseeyb" + File.separator + dir + File.separator;
        File pathFile = new File(path);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        return path;
    }

    public static String getFiledir(Context context, String dirType, String name) {
        File extDir = null;
        try {
            // When the external files dir is unavailable (null) or the call throws, the app's
            // internal files dir is used instead.
            extDir = context.getExternalFilesDir(dirType);
        } catch (Exception e) {
            GSLog.w("GSFileUtil", e);
        }
        if (extDir == null) {
            extDir = context.getFilesDir();
        }

        // A null name yields the fixed app folder itself; otherwise name becomes a subfolder of
        // it, e.g. name "log" gives a log folder inside it.
        String downPath = extDir.getAbsolutePath() + File.separator + "genseeyb" + (null == name ? "" : File.separator + name);
        File downFile = new File(downPath);
        if (!downFile.exists()) {
            downFile.mkdirs();
        }
        return downFile.getAbsolutePath() + File.separator;
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 根据文件修改时间，删除文件
     *
     * @param file   文件或目录
     * @param cur    当前时间
     * @param period 保留时长
     */
    public static void deleteFileByTime(File file, long cur, long period) {
        if (file == null) {
            return;
        }
        if (file.isFile()) {
            // A file is removed once its age reaches period, inclusive: with a three-day period, a
            // file last modified exactly three days before cur is deleted.
            if ((cur - file.lastModified()) >= period) {
                file.delete();
            }
        } else if (file.isDirectory()) {
            // Directories are only walked, never deleted, so emptied folders stay behind;
            // listFiles returns null when a directory can't be listed, which ends that branch.
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                return;
            }
            for (int i = 0; i < childFile.length; i++) {
                deleteFileByTime(childFile[i], cur, period);
            }
        }
    }

}
