package com.taptap.taprtc;

/**
 * Settings for {@link TapRTCEngine#init}.
 */
public class Config {
    public enum Profile {
        LOW, MODERATE, HIGH
    }

    /** GME app id. */
    public String appId;
    /** This user; its value is the user's open id in the rooms. */
    public UserID userId;
    /** Audio quality of the rooms. */
    public Profile profile = Profile.MODERATE;
    /** Base URL of the token server (the token endpoint is {serverUrl}/rtc/v1/room-token). */
    public String serverUrl;
}
