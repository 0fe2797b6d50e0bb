/*
 * Sends payment log lines to Android's log under the tag TapPayment, with a helper that logs a
 * throwable's stack trace.
 */
package com.tapsdk.payment.utils;

import android.util.Log;

public final class TapPaymentLogger {
    private static final String TAG = "TapPayment";

    /**
     * Private constructor, so only the static methods are used.
     */
    private TapPaymentLogger() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void printStackTrace(Throwable throwable) {
        // An empty message with the throwable, so the log shows its stack trace.
        Log.e(TAG, "", throwable);
    }
}
