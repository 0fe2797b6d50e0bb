/*
 * Wraps a room id string; toString returns the raw id, so printed rooms show it.
 */
package com.taptap.taprtc;

public class RoomID {
    private final String roomIdString;

    public RoomID(String roomIdString) {
        this.roomIdString = roomIdString;
    }

    public String value() {
        return roomIdString;
    }

    @Override
    public String toString() {
        return roomIdString;
    }
}
