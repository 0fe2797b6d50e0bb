/*
 * Voice-engine error with a numeric code; the constructors that take no code store -1.
 */
package com.taptap.taprtc;

public class TapRTCException extends Exception {
    /**
     * -1 when the exception was built from a message alone or from a message and a cause.
     */
    private final int code;

    public TapRTCException(int code, String message) {
        super(message);
        this.code = code;
    }

    public TapRTCException(String message, Throwable cause) {
        super(message, cause);
        this.code = -1;
    }

    public TapRTCException(String message) {
        super(message);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
