/*
 * Immutable wrapper around an integer team number; toString gives its decimal text.
 */
package com.taptap.taprtc;

public class TeamID {
    private final int teamIdInt;

    public TeamID(int teamIdInt) {
        this.teamIdInt = teamIdInt;
    }

    public int value() {
        return teamIdInt;
    }

    @Override
    public String toString() {
        return teamIdInt + "";
    }
}
