/*
 * Translates a GME native result code into the SDK's own exception. A value of 0 returns normally,
 * each listed code throws a TapRTCException with a mapped negative code and message, and any other
 * value throws code -1. GMERTCRoom.join calls it only with a non-zero EnterRoom result.
 */
package com.taptap.taprtc.gme;

import com.taptap.taprtc.TapRTCException;

/**
 * @hide
 * @exclude
 */
public class GMEErrorHelper {
    public static void checkGMEError(int error) throws TapRTCException {
        // Several native codes share one SDK code: 7001, 7004 and 10005 all become -3 "Net
        // error!", and 1005 and 7000 both become -8 "Timeout!".
        switch (error) {
            case 0:
                return;
            case 1004:
                throw new TapRTCException(-9, "Invalid arguments!");
            case 7006:
                throw new TapRTCException(-4, "Auth failed!");
            case 7001:
                throw new TapRTCException(-3, "Net error!");
            case 1006:
                throw new TapRTCException(-2, "Not implement!");
            case 1301:
                throw new TapRTCException(-13, "Device error!");
            case 7004:
            case 10005:
                throw new TapRTCException(-3, "Net error!");
            case 7014:
                throw new TapRTCException(-7, "So broken!");
            case 1005:
            case 7000:
                throw new TapRTCException(-8, "Timeout!");
            case 7007:
                throw new TapRTCException(-5, "Already in room!");
            case 1101:
                throw new TapRTCException(-10, "SDK not init!");
            case 1201:
                throw new TapRTCException(-12, "Room not exist!");
            case 1202:
                throw new TapRTCException(-11, "Room not exited!");
            case 7009:
                throw new TapRTCException(-6, "No permission!");
            default:
                throw new TapRTCException(-1, "Unknown error!");
        }
    }
}
