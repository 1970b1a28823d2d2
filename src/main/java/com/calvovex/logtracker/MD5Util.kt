/*
 * Computes the MD5 digest of a string's UTF-8 bytes as lowercase hex, which LogTracker uses to
 * build trace IDs.
 */
package com.calvovex.logtracker

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class MD5Util {
    companion object{
        fun getMd5Value(sSecret: String): String {
            return try {
                val bmd5 = MessageDigest.getInstance("MD5")
                bmd5.update(sSecret.toByteArray(charset("UTF-8")))
                val sb = StringBuffer()
                for (b in bmd5.digest()) {
                    var i: Int = b.toInt()
                    // Bytes are signed, so adding 256 maps -1 to 255 ("ff"); values below 16 get a
                    // leading zero, so 10 becomes "0a" and every byte gives two digits.
                    if (i < 0) i += 256
                    if (i < 16) sb.append("0")
                    sb.append(Integer.toHexString(i))
                }
                sb.toString()
            } catch (e: NoSuchAlgorithmException) {
                // When MD5 is unavailable, the method returns an empty string.
                e.printStackTrace()
                ""
            }
        }
    }
}
