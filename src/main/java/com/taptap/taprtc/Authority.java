package com.taptap.taprtc;

/**
 * The app server's grant to enter a room, sent to the token server with the join.
 */
public class Authority {
    private final String value;

    public Authority(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
