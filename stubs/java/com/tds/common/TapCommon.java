/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common;

import com.tds.common.entities.TapConfig;

public class TapCommon {
    private static volatile TapConfig tapConfig;

    public static void setTapConfig(TapConfig config) {
        tapConfig = config;
    }

    public static TapConfig getTapConfig() {
        return tapConfig;
    }
}
