/*
 * Declares the range-audio controls of a room: a WORLD or TEAM mode with a team id, the receiving
 * range, the local listener's position and facing for spatial sound, and a spatializer switch that
 * can also apply to the team. Position holds integer coordinates and Axis float components, and
 * each returns them as an array in x, y, z order. Forward groups three axes as forward, right and
 * up. Every setter reports success as a boolean.
 */
package com.taptap.taprtc;

public interface TapRTCRangeAudioCtrl {
    enum RangeAudioMode {
        WORLD, TEAM
    }

    class Position {
        public final int x;
        public final int y;
        public final int z;

        public Position(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int[] toArray() {
            return new int[]{x, y, z};
        }
    }

    class Axis {
        public final float x;
        public final float y;
        public final float z;

        public Axis(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float[] toArray() {
            return new float[]{x, y, z};
        }
    }

    class Forward {
        public final Axis axisForward;
        public final Axis axisRight;
        public final Axis axisUp;

        public Forward(Axis axisForward, Axis axisRight, Axis axisUp) {
            this.axisForward = axisForward;
            this.axisRight = axisRight;
            this.axisUp = axisUp;
        }
    }

    boolean setRangeAudioMode(RangeAudioMode rangeAudioMode);

    boolean setRangeAudioTeam(TeamID teamId);

    RangeAudioMode getRangeAudioMode();

    TeamID getRangeAudioTeam();

    boolean updateAudioReceiverRange(int range);

    boolean updateSelfPosition(Position pos, Forward forward);

    boolean enableSpatializer(boolean enable, boolean applyToTeam);

    boolean isEnableSpatializer();
}
