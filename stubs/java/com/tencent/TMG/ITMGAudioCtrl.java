/*
 * Stand-in for GME's audio control (see ITMGContext): receiver switch, audio black list, received
 * stream levels and the spatializer keep their state.
 */
package com.tencent.TMG;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ITMGAudioCtrl {
    public final Set<String> audioBlackList = new CopyOnWriteArraySet<>();
    /** Level of each user's received stream, as the device would hear it. */
    public final Map<String, Integer> recvStreamLevels = new ConcurrentHashMap<>();
    public String spatializerModelPath;
    private boolean audioRecvEnabled = true;
    private boolean spatializerEnabled;

    public int EnableAudioRecv(boolean enable) {
        audioRecvEnabled = enable;
        return 0;
    }

    public boolean IsAudioRecvEnabled() {
        return audioRecvEnabled;
    }

    public int AddAudioBlackList(String openId) {
        audioBlackList.add(openId);
        return 0;
    }

    public int RemoveAudioBlackList(String openId) {
        audioBlackList.remove(openId);
        return 0;
    }

    public int GetRecvStreamLevel(String openId) {
        Integer level = recvStreamLevels.get(openId);
        return level == null ? 0 : level;
    }

    public int InitSpatializer(String modelPath) {
        if (!new File(modelPath).isFile()) {
            return 1004;
        }
        spatializerModelPath = modelPath;
        return 0;
    }

    public int EnableSpatializer(boolean enable, boolean applyToTeam) {
        if (spatializerModelPath == null) {
            return 1101;
        }
        spatializerEnabled = enable;
        return 0;
    }

    public boolean IsEnableSpatializer() {
        return spatializerEnabled;
    }
}
