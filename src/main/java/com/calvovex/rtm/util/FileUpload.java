/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the 16-byte digest as hex text.
 */
package com.calvovex.rtm.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件上传相关的工具
 */
public class FileUpload {

    /**
     * 字符串的 MD5（32 位小写十六进制）
     */
    public static String getMd5Value(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each signed byte prints as two hex digits: -1 gives "ff" and 10 gives "0a", so
                // 16 bytes make 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is rethrown unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
    }
}
