/*
 * Stand-in for GME's room (see ITMGContext): the receive range and the own position keep their state.
 */
package com.tencent.TMG;

public class ITMGRoom {
    public int audioRecvRange;
    public int[] selfPosition;
    public float[] axisForward;

    public int UpdateAudioRecvRange(int range) {
        audioRecvRange = range;
        return 0;
    }

    public int UpdateSelfPosition(int[] position, float[] axisForward, float[] axisRight, float[] axisUp) {
        selfPosition = position;
        this.axisForward = axisForward;
        return 0;
    }
}
