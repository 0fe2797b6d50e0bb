/*
 * Receiver for one TMG SDK event type with its Intent payload; the engine forwards events to its
 * current room through it.
 */
package com.taptap.taprtc.gme;

import android.content.Intent;

import com.tencent.TMG.ITMGContext;

/**
 * @hide
 * @exclude
 */
public interface TMGDispatcherBase {
    void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data);
}
