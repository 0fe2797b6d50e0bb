/*
 * Copies a bundled asset into a file and closes streams without letting close failures escape.
 * copyFileFromAssets reads the asset through the AssetManager in 1 KB chunks, and its finally
 * block releases both streams through closeQuietly.
 */
package com.taptap.taprtc;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @hide
 * @exclude
 */
public class RTCUtils {
    /**
     * Accepts null and swallows any exception from close, so a stream that was never opened or
     * fails to close cannot hide an exception raised by the copy.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static void copyFileFromAssets(Context context, String fileName, File target) throws IOException {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            AssetManager am = context.getResources().getAssets();
            is = am.open(fileName);
            fos = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Stops once read returns 0 or -1; an existing target is truncated by the
            // FileOutputStream, and a failure midway leaves a partial file.
            while ((bytesRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }
    }
}
