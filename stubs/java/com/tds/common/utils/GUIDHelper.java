/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.utils;

import java.util.UUID;

public enum GUIDHelper {
    INSTANCE;

    private final String uid = UUID.randomUUID().toString();

    public String getUID() {
        return uid;
    }
}
