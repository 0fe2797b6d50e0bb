/*
 * Runs a voice room on a GME ITMGContext, with optional range audio and 3D spatialization. join
 * fetches a room token over the network, marks this room as the engine's current room and starts
 * the native EnterRoom. The outcome arrives later through OnEvent, which confirms or clears the
 * current room, tracks the user set and forwards events to the registered callbacks. The
 * range-audio methods throw unless the room was built with rangeAudio, and the cached mode and
 * team change only when the native call returns 0.
 */
package com.taptap.taprtc.gme;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.taptap.taprtc.Authority;
import com.taptap.taprtc.Config;
import com.taptap.taprtc.RTCUtils;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRangeAudioCtrl;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.TeamID;
import com.taptap.taprtc.UserID;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.ITMGContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @hide
 * @exclude
 */
public class GMERTCRoom extends TapRTCRoom implements TMGDispatcherBase, TapRTCRangeAudioCtrl {
    private final ITMGContext tmgContext;
    private final Config config;
    /**
     * Copy-on-write, so getUsers can copy it while OnEvent adds or removes users without a
     * ConcurrentModificationException; as a set it keeps a repeated enter event for the same user
     * to a single entry.
     */
    private final Set<UserID> allUsers = new CopyOnWriteArraySet<>();
    /**
     * Set true on a successful enter event and false on an exit event.
     */
    private boolean joined;
    private final boolean rangeAudio;
    /**
     * Defaults to TEAM; join pushes this cached mode to the engine before entering, and OnEvent
     * pushes it again after a successful enter.
     */
    private RangeAudioMode rangeAudioMode = RangeAudioMode.TEAM;
    /**
     * Null until setRangeAudioTeam succeeds; a range-audio join throws while it is still null.
     */
    private TeamID teamId;
    /**
     * Becomes true only when InitSpatializer returns 0; after that the model setup is skipped on
     * later enables.
     */
    private boolean initedSpatializer = false;

    protected GMERTCRoom(ITMGContext tmgContext, TapRTCSyncRequest rtcSyncRequest, Config config, RoomID roomId, boolean rangeAudio) {
        super(roomId, rtcSyncRequest);
        this.config = config;
        this.tmgContext = tmgContext;
        this.rangeAudio = rangeAudio;
    }

    @Override
    public void join(Authority authority) throws TapRTCException {
        TapRTCEngine engine = TapRTCEngine.get();
        // The engine holds one current room at a time, so a second join throws code -5 before any
        // network request.
        if (((GMERTCEngine) engine).getCurrentRoom() != null) {
            throw new TapRTCException(-5, "You have joined room!");
        }
        TapRTCSyncRequest.JoinRoomResult joinRoomResult;
        try {
            joinRoomResult = rtcSyncRequest.acquireRoomToken(config.userId, roomId, authority.value());
        } catch (TapNetException e) {
            // Token fetch failures are rethrown with the network exception kept as the cause.
            throw new TapRTCException("Get AccessToken failure!", e);
        }
        // GME room type: 1 = low, 2 = moderate, 3 = high
        int roomRole;
        // Any profile other than LOW or HIGH falls through to the moderate type 2, e.g. HIGH gives
        // 3.
        switch (config.profile) {
            case LOW:
                roomRole = 1;
                break;
            case HIGH:
                roomRole = 3;
                break;
            default:
                roomRole = 2;
                break;
        }
        // The cached mode is sent to the engine first, and only then does a missing team abort the
        // join, before any native enter.
        if (rangeAudio) {
            setRangeAudioMode(rangeAudioMode);
            if (teamId == null) {
                throw new TapRTCException("You must set team_id before enter team room!");
            }
        }
        // The server returns the token as Base64 text, while EnterRoom takes the raw bytes.
        byte[] gmeAccessToken = Base64.decode(joinRoomResult.token, Base64.DEFAULT);
        ((GMERTCEngine) engine).setCurrentRoom(this);
        // The room is marked current before the native call; a non-zero immediate return clears it
        // again and throws the mapped GME error, and otherwise the final result arrives as an
        // enter event in OnEvent.
        int ret = tmgContext.EnterRoom(joinRoomResult.roomId, roomRole, gmeAccessToken);
        if (ret != 0) {
            ((GMERTCEngine) engine).setCurrentRoom(null);
            GMEErrorHelper.checkGMEError(ret);
        }
    }

    @Override
    public void exit() {
        // Only asks the engine to leave; the joined flag, the user set and the current-room slot
        // are reset when the exit event reaches OnEvent.
        tmgContext.ExitRoom();
    }

    @Override
    public boolean enableAudioReceiver(boolean enable) {
        return tmgContext.GetAudioCtrl().EnableAudioRecv(enable) == 0;
    }

    @Override
    public boolean isAudioReceiverEnabled() {
        return tmgContext.GetAudioCtrl().IsAudioRecvEnabled();
    }

    @Override
    public boolean enableUserAudio(UserID userId) {
        // A null open id (user not resolved) returns false without any native call; removing the
        // id from the audio blacklist lets this client hear that user again.
        String openId = queryOpenId(userId);
        if (openId == null) {
            return false;
        }
        return tmgContext.GetAudioCtrl().RemoveAudioBlackList(openId) == 0;
    }

    @Override
    public boolean disableUserAudio(UserID userId) {
        String openId = queryOpenId(userId);
        if (openId == null) {
            return false;
        }
        // Adding the open id to the audio blacklist stops this client receiving that user's audio;
        // true only if the native call returns 0.
        return tmgContext.GetAudioCtrl().AddAudioBlackList(openId) == 0;
    }

    @Override
    public List<UserID> getUsers() {
        // Returns a snapshot copy, so callers can modify the list without touching the room's user
        // set.
        return new ArrayList<>(allUsers);
    }

    @Override
    public TapRTCRangeAudioCtrl rangeAudioCtrl() {
        // The room itself acts as its range-audio controller; a room built without range audio
        // throws a RuntimeException instead.
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        return this;
    }

    @Override
    public synchronized boolean setRangeAudioMode(RangeAudioMode rangeAudioMode) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        boolean ok = true;
        if (rangeAudioMode == RangeAudioMode.TEAM) {
            ok = tmgContext.SetRangeAudioMode(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_TEAM) == 0;
        } else {
            ok = tmgContext.SetRangeAudioMode(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_WORLD) == 0;
        }
        // The cached mode changes only when the native call returns 0, so getRangeAudioMode
        // reports the last mode the engine accepted.
        if (ok) {
            this.rangeAudioMode = rangeAudioMode;
        }
        return ok;
    }

    @Override
    public synchronized boolean setRangeAudioTeam(TeamID teamId) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        // The team is cached only when the engine accepts it with 0; join depends on that cached
        // value being non-null.
        int ret = tmgContext.SetRangeAudioTeamID(teamId.value());
        if (ret == 0) {
            this.teamId = teamId;
            return true;
        }
        return false;
    }

    @Override
    public RangeAudioMode getRangeAudioMode() {
        return rangeAudioMode;
    }

    @Override
    public TeamID getRangeAudioTeam() {
        return teamId;
    }

    @Override
    public boolean updateAudioReceiverRange(int range) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        int ret = tmgContext.GetRoom().UpdateAudioRecvRange(range);
        return ret == 0;
    }

    @Override
    public boolean updateSelfPosition(Position pos, Forward forward) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        // Once the spatializer is active, an orientation is required and its absence throws.
        if (isEnableSpatializer() && forward == null) {
            throw new RuntimeException("This room enabled spatializer, but forward is null!");
        }
        if (forward == null) {
            // Without a forward, the right-axis, up-axis and forward arrays are newly allocated
            // and therefore all zeros.
            int ret = tmgContext.GetRoom().UpdateSelfPosition(pos.toArray(),
                    new float[3], new float[3], new float[3]);
            return ret == 0;
        }
        int ret = tmgContext.GetRoom().UpdateSelfPosition(pos.toArray(),
                forward.axisForward.toArray(),
                forward.axisRight.toArray(),
                forward.axisUp.toArray());
        return ret == 0;
    }

    @Override
    public synchronized boolean enableSpatializer(boolean enable, boolean applyToTeam) {
        // Model setup runs only on an enable before any successful init; a disable before init
        // skips it and goes straight to EnableSpatializer.
        if (!initedSpatializer && enable) {
            Context context = TapRTCEngine.get().getAndroidContext();
            File modelFile = new File(context.getFilesDir(), "taprtc_gme_spatializer_v1.model");
            if (!modelFile.exists()) {
                // Copying into a .tmp file and renaming it afterwards means the model name only
                // appears after a complete copy, so a failed copy is not mistaken for an existing
                // model on the next call.
                File tempFile = new File(modelFile.getAbsolutePath() + ".tmp");
                try {
                    RTCUtils.copyFileFromAssets(context, "GME_2.8_3d_model.dat", tempFile);
                    if (!tempFile.renameTo(modelFile)) {
                        return false;
                    }
                } catch (IOException e) {
                    return false;
                }
            }
            // On failure the flag stays false, so the next enable retries the whole setup.
            initedSpatializer = tmgContext.GetAudioCtrl().InitSpatializer(modelFile.getAbsolutePath()) == 0;
            if (!initedSpatializer){
                return false;
            }
        }
        int ret =  tmgContext.GetAudioCtrl().EnableSpatializer(enable, applyToTeam);
        return  ret == 0;
    }

    @Override
    public boolean isEnableSpatializer() {
        // The flag is checked first, so the native query is skipped until the spatializer has been
        // initialized.
        return initedSpatializer && tmgContext.GetAudioCtrl().IsEnableSpatializer();
    }

    @Override
    public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data) {
        switch (eventType) {
            case ITMG_MAIN_EVENT_TYPE_ENTER_ROOM: {
                // A missing "result" extra defaults to 0 and therefore counts as a successful
                // enter.
                int ret = data.getIntExtra("result", 0);
                // On success this room is marked current again and the cached range-audio mode is
                // reapplied; on failure the current-room slot is cleared so a later join is
                // allowed.
                if (ret == 0) {
                    joined = true;
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(this);
                    if (rangeAudio){
                        setRangeAudioMode(rangeAudioMode);
                    }
                } else {
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                }
                // Each callback receives either onEnterSuccess or onEnterFailure with the engine's
                // "error_info" text.
                foreachCallback((callback) -> {
                    if (ret == 0) {
                        joined = true;
                        callback.onEnterSuccess();
                    } else {
                        String errorInfo = data.getStringExtra("error_info");
                        callback.onEnterFailure(errorInfo);
                    }
                });
                break;
            }
            case ITMG_MAIN_EVENT_TYPE_EXIT_ROOM: {
                // Resets local state and frees the engine's current-room slot before callbacks see
                // onExit.
                joined = false;
                allUsers.clear();
                ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                foreachCallback(TapRTCRoom.Callback::onExit);
                break;
            }
            case ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT: {
                int ret = data.getIntExtra("result", 0);
                // Result 10003 is handled like an exit: users cleared, room released, onExit. Any
                // other result only reports onDisconnect, leaving the room current and the user
                // list intact.
                if (ret == 10003) {
                    allUsers.clear();
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                    foreachCallback(TapRTCRoom.Callback::onExit);
                } else {
                    foreachCallback(TapRTCRoom.Callback::onDisconnect);
                }
                break;
            }
            case ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS:
                foreachCallback(TapRTCRoom.Callback::onReConnected);
                break;
            case ITMG_MAIN_EVNET_TYPE_USER_UPDATE: {
                int eventId = data.getIntExtra("event_id", 0);
                String[] userOpenIds = data.getStringArrayExtra("user_list");
                // With no user list the event is dropped by returning from OnEvent.
                if (userOpenIds == null){
                    return;
                }
                for (String userOpenId : userOpenIds) {
                    // Each open id is mapped back to a UserID, and the single event id applies to
                    // every user in the list.
                    UserID userId = queryOpenId(userOpenId);
                    // GME user event ids: 1 enter, 2 exit, 5 has audio, 6 no audio
                    switch (eventId) {
                        // Event ids other than the four listed are ignored.
                        case 1:
                            allUsers.add(userId);
                            foreachCallback((callback) -> callback.onUserEnter(userId));
                            break;
                        case 2:
                            allUsers.remove(userId);
                            foreachCallback((callback) -> callback.onUserExit(userId));
                            break;
                        case 5:
                            foreachCallback((callback) -> {
                                // The level is read inside the lambda, so every registered
                                // callback triggers its own native level query.
                                int level = tmgContext.GetAudioCtrl().GetRecvStreamLevel(userOpenId);
                                callback.onUserSpeakStart(userId, level);
                            });
                            break;
                        case 6:
                            foreachCallback((callback) -> callback.onUserSpeakEnd(userId));
                            break;
                    }
                }
                break;
            }
        }
    }
}
