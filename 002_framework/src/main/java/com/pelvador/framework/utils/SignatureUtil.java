/*
 * Helpers for app identity: the package name, the SHA1 of the first signing certificate, and the
 * SHA-256 of a string. Both digests come out as lowercase hex, 40 characters for SHA1 and 64 for
 * SHA-256.
 */
package com.pelvador.framework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 应用签名证书的 SHA1，取不到时返回空串
     */
    public static String getSignatureSHA1(Context context, String packageName) {
        try {
            // Any failure is caught and turned into an empty string, whether the package is
            // missing, there are no signatures, or no SHA1 digest exists.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return hex(MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 文本 UTF-8 字节的 SHA-256，小写十六进制
     */
    public static String sha256Signature(String text) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %x gives the unsigned value, so byte -1 prints as ff and 15 prints as
            // 0f, always two digits.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
