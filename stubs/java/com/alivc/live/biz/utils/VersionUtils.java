/*
 * Stand-in for the Aliyun live pusher SDK's VersionUtils: compares dotted version numbers part by
 * part as numbers ("5.10.0" is above "5.4.1"; a missing part counts as 0, the digits a part starts
 * with are its number, and a missing version is below every other).
 */
package com.alivc.live.biz.utils;

public class VersionUtils {
    /** Negative, zero or positive as the first version is below, equal to or above the second. */
    public static int compareVersion(String first, String second) {
        if (first == null || second == null) {
            return first == second ? 0 : first == null ? -1 : 1;
        }
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Long.compare(part(a, i), part(b, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
