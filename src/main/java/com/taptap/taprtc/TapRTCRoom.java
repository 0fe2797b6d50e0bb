/*
 * Base class of a voice room. It holds the room id and the token-request client for subclasses,
 * and it keeps the registered room-event callbacks. Subclasses implement joining, leaving, audio
 * receiving, per-user muting and range audio. They send each event to every callback through
 * foreachCallback. The two queryOpenId overloads convert between UserID and its string value, and
 * here they only wrap or unwrap it.
 */
package com.taptap.taprtc;

import com.taptap.taprtc.net.TapRTCSyncRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TapRTCRoom {
    /**
     * Room events, called on the main thread.
     */
    public interface Callback {
        void onEnterSuccess();

        void onEnterFailure(String errorInfo);

        void onExit();

        void onDisconnect();

        void onReConnected();

        void onUserEnter(UserID userId);

        void onUserExit(UserID userId);

        void onUserSpeakStart(UserID userId, int volume);

        void onUserSpeakEnd(UserID userId);
    }

    protected interface CallbackAction {
        void call(Callback callback);
    }

    protected final RoomID roomId;
    protected final TapRTCSyncRequest rtcSyncRequest;
    /**
     * Copy-on-write, so foreachCallback walks a snapshot, and a callback registered during
     * dispatch doesn't throw ConcurrentModificationException. Duplicates are kept, so a callback
     * registered twice gets each event twice.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    protected TapRTCRoom(RoomID roomId, TapRTCSyncRequest rtcSyncRequest) {
        this.roomId = roomId;
        this.rtcSyncRequest = rtcSyncRequest;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    protected void foreachCallback(CallbackAction action) {
        for (Callback callback : callbacks) {
            action.call(callback);
        }
    }

    protected String queryOpenId(UserID userId) {
        return userId.value();
    }

    protected UserID queryOpenId(String openId) {
        return new UserID(openId);
    }

    public abstract void join(Authority authority) throws TapRTCException;

    public abstract void exit();

    public abstract boolean enableAudioReceiver(boolean enable);

    public abstract boolean isAudioReceiverEnabled();

    public abstract boolean enableUserAudio(UserID userId);

    public abstract boolean disableUserAudio(UserID userId);

    public abstract List<UserID> getUsers();

    public abstract TapRTCRangeAudioCtrl rangeAudioCtrl();
}
