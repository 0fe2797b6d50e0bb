/*
 * Room engine backed by the TMG voice SDK. The constructor builds one token-request client from
 * the configured server URL and takes the shared TMG context. It installs a delegate that forwards
 * each SDK event to the current room, then passes the result of Init with the app id and user id
 * to GMEErrorHelper.checkGMEError. Every room it creates shares that context and client. Events
 * reach a room only while setCurrentRoom has made it current.
 */
package com.taptap.taprtc.gme;

import android.content.Context;
import android.content.Intent;

import com.taptap.taprtc.Config;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.ITMGContext;

/**
 * @hide
 * @exclude
 */
public class GMERTCEngine extends TapRTCEngine {
    private final Context context;
    private final Config config;
    private final ITMGContext tmgContext;
    private final TapRTCSyncRequest rtcSyncRequest;
    /**
     * Volatile, because the SDK delegate reads it when events arrive while other code sets it.
     * While it is null, events are dropped.
     */
    private volatile GMERTCRoom currentRoom;

    public GMERTCEngine(Context context, Config config) throws TapRTCException {
        this.context = context;
        this.config = config;
        this.rtcSyncRequest = new TapRTCSyncRequest(config.serverUrl);
        this.tmgContext = ITMGContext.GetInstance(context);
        tmgContext.SetTMGDelegate(new ITMGContext.ITMGDelegate() {
            @Override
            public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE type, Intent data) {
                // Read once into a local, so a concurrent setCurrentRoom(null) between the null
                // check and the call can't cause a NullPointerException.
                TMGDispatcherBase dispatcher = currentRoom;
                if (dispatcher != null) {
                    dispatcher.OnEvent(type, data);
                }
            }
        });
        GMEErrorHelper.checkGMEError(tmgContext.Init(config.appId, config.userId.value()));
    }

    @Override
    public Context getAndroidContext() {
        return context;
    }

    @Override
    public TapRTCRoom createRoom(RoomID roomId, boolean rangeAudio) {
        return new GMERTCRoom(tmgContext, rtcSyncRequest, config, roomId, rangeAudio);
    }

    public GMERTCRoom getCurrentRoom() {
        return currentRoom;
    }

    public void setCurrentRoom(GMERTCRoom room) {
        currentRoom = room;
    }
}
