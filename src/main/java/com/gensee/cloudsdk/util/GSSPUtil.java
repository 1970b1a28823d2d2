/*
 * Holds one SharedPreferences file, named after the class and private to the app, behind a
 * process-wide instance. init must run before getInstance, which otherwise returns null; later
 * init calls keep the first instance.
 */
package com.gensee.cloudsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class GSSPUtil {
    private static final String spName = "GSSPUtil";
    private static GSSPUtil spUtil;
    private SharedPreferences sp;

    private GSSPUtil(Context context, String name, int mode) {
        sp = context.getSharedPreferences(name, mode);
    }

    public static GSSPUtil getInstance() {
        return spUtil;
    }

    public static void init(Context appCtx) {
        if (spUtil == null) {
            spUtil = new GSSPUtil(appCtx, spName, Context.MODE_PRIVATE);
        }
    }

    public void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background.
        sp.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defvalue) {
        return sp.getString(key, defvalue);
    }

    public void put(String ip, int port) {
        sp.edit().putInt(ip, port).apply();
    }

    public int getInt(String key) {
        // A missing int key reads as -1.
        return getInt(key, -1);
    }

    public int getInt(String key, int defvalue) {
        return sp.getInt(key, defvalue);
    }
}
