package com.taptap.taprtc;

import android.content.Context;

import com.taptap.taprtc.gme.GMERTCEngine;

public abstract class TapRTCEngine {
    private static volatile TapRTCEngine engine;

    /**
     * Starts the engine; call once from the app before {@link #get()}.
     */
    public static void init(Context context, Config config) throws TapRTCException {
        config.userId.validate();
        engine = new GMERTCEngine(context, config);
    }

    public static TapRTCEngine get() {
        return engine;
    }

    public abstract Context getAndroidContext();

    /**
     * @param rangeAudio whether the room uses range audio ({@link TapRTCRoom#rangeAudioCtrl()})
     */
    public abstract TapRTCRoom createRoom(RoomID roomId, boolean rangeAudio);
}
