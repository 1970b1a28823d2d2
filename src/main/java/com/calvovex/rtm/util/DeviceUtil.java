/*
 * Static helpers that read device, SIM, locale and app-package facts, check mobile numbers that
 * may carry an 86 country prefix, and cache a CPU name. Most methods are independent reads of
 * system state. The three version-part methods each parse the name returned by getAppVersion, and
 * initCpuName fills CPU_NAME on a background thread.
 */
package com.calvovex.rtm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.calvovex.rtm.base.LogUtil;
import com.calvovex.rtm.base.thread.ThreadExecutorFactory;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 关于设备属性的一切东西都放在这里
 */
public class DeviceUtil {

    private static final String TAG = "DeviceUtil";
    /**
     * Holds the empty string until the task started by initCpuName finishes; any read before then
     * sees it unchanged.
     */
    public static String CPU_NAME = "";
    /**
     * check if is mobile number
     *
     * @param mobiles mobile number
     * @return boolean
     */
    public static boolean isMobileNO(String mobiles) {
        // The empty check uses "".equals, so a null argument reaches the second test and returns
        // false instead of throwing.
        if ("".equals(mobiles) || mobiles == null) {
            return false;
        }
        // Only one prefix is stripped: "+86" does not start with "86", so it falls to the else
        // branch; e.g. "+8613912345678" becomes "13912345678".
        if (mobiles.startsWith("86")) {
            mobiles = mobiles.substring(2);
        } else if (mobiles.startsWith("+86")) {
            mobiles = mobiles.substring(3);
        }
        // The anchored pattern needs a head of 13x, 147, 15x or 18x followed by exactly eight
        // digits; e.g. "13912345678" matches while "12345678901" does not.
        Pattern p = Pattern.compile("^((13[0-9])|(147)|(15[^4,\\D])|(18[0,2-3,5-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }


    /**
     * device id
     *
     * @param context
     * @return device id
     */
    public static String getDeviceID(Context context) {
        String deviceId = new DeviceInfoHelper(context).getHardwareIdentifier();
        LogUtil.d(TAG, "DeviceID = " + deviceId);
        return deviceId;
    }

    /**
     * sim country
     *
     * @param context
     * @return sim country
     */
    public static String getSimCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager.getSimCountryIso();
    }

    /**
     * return the country of the default locale
     */
    public static String getPhoneLanguage(Context context) {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    /**
     * get provider name
     *
     * @param context
     */
    public static String getProvider(Context context) {
        try {
            // Reads the app's manifest meta-data and returns the channel entry as text;
            // String.valueOf turns a missing entry into the string "null". A NameNotFoundException
            // yields an empty string.
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            return String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * get hardware indentifier
     */
    public static String getHardwareIndentifier() {
        return Build.MODEL + ":" + Build.DEVICE
                + ":" + Build.PRODUCT + ":" + Build.BOARD;
    }

    /**
     * get os indentifier
     */
    public static String getOSIdentifier() {
        // e.g. API level 30 gives "Android|30".
        return "Android|" + Build.VERSION.SDK_INT;
    }

    /**
     * get version major
     */
    public static int getVersionMajor(Context context) {
        String appversion = getAppVersion(context);
        // The version name must split on dots into exactly three parts, else -1 is returned; e.g.
        // "2.5.1" gives 2 while "2.5" gives -1. A non-numeric part throws NumberFormatException.
        String[] vers = appversion.split("\\.");
        if (vers != null && vers.length == 3) {
            return Integer.valueOf(vers[0]);
        }
        return -1;
    }

    /**
     * get version minor
     */
    public static int getVersionMinor(Context context) {
        String appversion = getAppVersion(context);
        // Same three-part rule as getVersionMajor, returning the middle part; "2.5.1" gives 5.
        String[] vers = appversion.split("\\.");
        if (vers != null && vers.length == 3) {
            return Integer.valueOf(vers[1]);
        }
        return -1;
    }

    /**
     * get version patch
     */
    public static int getVersionPatch(Context context) {
        String appversion = getAppVersion(context);
        // Same three-part rule, returning the last part; "2.5.1" gives 1, but "2.5.1-beta" throws
        // NumberFormatException on "1-beta".
        String[] vers = appversion.split("\\.");
        if (vers != null && vers.length == 3) {
            return Integer.valueOf(vers[2]);
        }
        return -1;
    }

    /**
     * app version name
     *
     * @param context
     * @return version name
     */
    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            // Flag 0 asks for no extra package details; only the version fields are read.
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appversion = info.versionName;// 版本名
        LogUtil.d(TAG, "app version " + appversion);
        return appversion;
    }

    /**
     * app version code
     *
     * @param context
     * @return app version code
     */
    public static int getAppVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info.versionCode;
    }

    /**
     * 在子线程中初始化
     */
    public static void initCpuName(){
        // The lookup runs on the shared cached executor, so this returns at once and CPU_NAME is
        // set later.
        ThreadExecutorFactory.getCacheExecutor().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                CPU_NAME = DeviceInfoHelper.getCpuName();
            }
        });
    }
}
