/*
 * Billboard error holding a numeric code and the message, also passed to Exception.
 */
package com.tapsdk.billboard.exceptions;

public class TapBillboardException extends Exception {
    public int code;
    public String message;

    public TapBillboardException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
