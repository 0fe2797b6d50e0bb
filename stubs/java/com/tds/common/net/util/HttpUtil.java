/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.net.util;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

public class HttpUtil {
    /** "md5(timestamp + key),timestamp" */
    public static String getLcSign(String key) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((timestamp + key).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)) + "," + timestamp;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String buildUrl(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    public static String extractUrlHost(String url) {
        return orEmpty(url == null ? null : Uri.parse(url).getHost());
    }

    public static String extractUrlFile(String url) {
        return orEmpty(url == null ? null : Uri.parse(url).getPath());
    }

    public static String extractUrlHash(String url) {
        return orEmpty(url == null ? null : Uri.parse(url).getFragment());
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
