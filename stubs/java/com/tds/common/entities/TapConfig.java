/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.entities;

import android.content.Context;

/**
 * The app's settings. serverUrl is the one setting that points every TdsApiClient at a server.
 */
public class TapConfig {
    public Context appContext;
    public String clientId;
    public String clientToken;
    /** 0: CN, 1: global */
    public int regionType;
    public String serverUrl;
    public TapBillboardConfig tapBillboardConfig = new TapBillboardConfig();
}
