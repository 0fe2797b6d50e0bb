/*
 * Checked exception carrying an integer code, which is -1 when it is built from a message and a
 * cause.
 */
package com.taptap.taprtc.net;

public class TapNetException extends Exception {
    private final int code;

    public TapNetException(int code, String message) {
        super(message);
        this.code = code;
    }

    public TapNetException(String message, Throwable cause) {
        super(message, cause);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
