/*
 * Supplies a per-install random identifier kept in private SharedPreferences and a CPU name read
 * from /proc/cpuinfo; the identifier needs a context, while the CPU lookup is static and needs
 * none.
 */
package com.calvovex.rtm.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/**
 * 设备标识与 CPU 信息
 */
public class DeviceInfoHelper {
    private static final String PREFS = "calvovex_device";
    private static final String KEY_ID = "hardware_id";
    private final Context context;

    public DeviceInfoHelper(Context context) {
        // Keeping the application context means the helper does not hold on to the caller's
        // Activity or Service.
        this.context = context.getApplicationContext();
    }

    /**
     * 首次生成后保存在本地，之后保持不变
     */
    public String getHardwareIdentifier() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            // A UUID without dashes is 32 hex characters; clearing the app's data removes the
            // stored value, so the next call makes a new one.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    /**
     * /proc/cpuinfo 中的 Hardware 或 model name，读不到时为空
     */
    public static String getCpuName() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    // The first line starting with either prefix wins; for example "model name\t:
                    // abc" yields "abc", and a matching line without a colon gives indexOf -1, so
                    // the whole trimmed line is returned.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }
}
