/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.net.exception;

/** The server answered with an error: a non-2xx status or success:false. */
public class ServerException extends RuntimeException {
    /** the server's code, or the HTTP status where the reply carries none */
    public final int code;

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }
}
