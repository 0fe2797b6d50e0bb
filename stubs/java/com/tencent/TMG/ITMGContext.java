/*
 * Stand-in for GME (com.tencent.TMG, a voice engine and its servers: a device, not rebuilt): only
 * the members the voice-room code calls. EnterRoom/ExitRoom answer with ENTER_ROOM/EXIT_ROOM
 * through the delegate on the main thread; an empty auth buffer is refused (1004, invalid argument),
 * as is entering before Init (1101); range settings keep their state.
 */
package com.tencent.TMG;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ITMGContext {
    public enum ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
        ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
        ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT,
        ITMG_MAIN_EVNET_TYPE_USER_UPDATE,
        ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS
    }

    public enum ITMG_RANGE_AUDIO_MODE {
        ITMG_RANGE_AUDIO_MODE_WORLD,
        ITMG_RANGE_AUDIO_MODE_TEAM
    }

    public abstract static class ITMGDelegate {
        public abstract void OnEvent(ITMG_MAIN_EVENT_TYPE type, Intent data);
    }

    private static ITMGContext instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ITMGAudioCtrl audioCtrl = new ITMGAudioCtrl();
    private final ITMGRoom room = new ITMGRoom();
    private ITMGDelegate delegate;
    private String openId;
    // state kept as GME would, readable by tests
    public String roomId;
    public int roomType;
    public byte[] authBuffer;
    public ITMG_RANGE_AUDIO_MODE rangeAudioMode = ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_WORLD;
    public int rangeAudioTeamId;

    public static synchronized ITMGContext GetInstance(Context context) {
        if (instance == null) {
            instance = new ITMGContext();
        }
        return instance;
    }

    public int SetTMGDelegate(ITMGDelegate delegate) {
        this.delegate = delegate;
        return 0;
    }

    /**
     * This stub ignores sdkAppId and only records openId, so any later EnterRoom passes the Init
     * check; real GME uses the app id to identify the app to its servers.
     */
    public int Init(String sdkAppId, String openId) {
        this.openId = openId;
        return 0;
    }

    public int EnterRoom(String roomId, int roomType, byte[] authBuffer) {
        if (openId == null) {
            return 1101;
        }
        if (authBuffer == null || authBuffer.length == 0) {
            return 1004;
        }
        this.roomId = roomId;
        this.roomType = roomType;
        this.authBuffer = authBuffer;
        post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM, new Intent().putExtra("result", 0));
        return 0;
    }

    public int ExitRoom() {
        roomId = null;
        post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM, new Intent().putExtra("result", 0));
        return 0;
    }

    public ITMGAudioCtrl GetAudioCtrl() {
        return audioCtrl;
    }

    public ITMGRoom GetRoom() {
        return room;
    }

    public int SetRangeAudioMode(ITMG_RANGE_AUDIO_MODE mode) {
        rangeAudioMode = mode;
        return 0;
    }

    public int SetRangeAudioTeamID(int teamId) {
        rangeAudioTeamId = teamId;
        return 0;
    }

    private void post(ITMG_MAIN_EVENT_TYPE type, Intent data) {
        ITMGDelegate target = delegate;
        // Here the event is posted straight to the main looper; real GME hands events to the
        // delegate only when the app calls Poll periodically.
        mainHandler.post(() -> {
            if (target != null) {
                target.OnEvent(type, data);
            }
        });
    }
}
