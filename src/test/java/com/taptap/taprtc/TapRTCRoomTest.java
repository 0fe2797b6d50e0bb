/*
 * Exercises the RTC room API under Robolectric: each test starts a local StubServer, points the
 * engine's config at its URL, and then reads back what the room passed to the ITMGContext
 * singleton. Rooms are built through room(), whose callback appends one string per event to the
 * shared events list, so tests assert on the exact order of callbacks. joined() issues a join and
 * drains the main looper before it checks for the enter event. GME events are injected by calling
 * OnEvent on the engine's current room with an Intent built by users(). setUp runs before each
 * test and tearDown stops the server; JUnit makes a new instance per test, so events starts empty
 * every time.
 */
package com.taptap.taprtc;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.taptap.taprtc.TapRTCRangeAudioCtrl.Position;
import com.taptap.taprtc.gme.GMEErrorHelper;
import com.taptap.taprtc.gme.GMERTCEngine;
import com.taptap.taprtc.gme.GMERTCRoom;
import com.taptap.taprtc.net.TapNetException;
import com.tencent.TMG.ITMGContext;
import com.tencent.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TapRTCRoomTest {
    /**
     * Started fresh for each test; its URL becomes config.serverUrl, and its rooms record lets a
     * test compare the token it issued.
     */
    private StubServer server;
    private Application app;
    private ITMGContext gme;
    /**
     * Callback log in arrival order, e.g. "userEnter a" or "speak a 42"; assertions compare the
     * whole list, so an extra or reordered callback fails a test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Config config = new Config();
        config.appId = "1400000001";
        config.userId = new UserID("me");
        config.profile = Config.Profile.HIGH;
        config.serverUrl = server.url();
        // Init runs before every test with user "me"; refusedUserAndTokenFail shows that an empty
        // user id makes init throw code -9.
        TapRTCEngine.init(app, config);
        // The same context the engine drives; tests read fields such as roomId, roomType and
        // authBuffer on it to see what the room handed over.
        gme = ITMGContext.GetInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Creates a room without joining it; rangeAudio decides whether rangeAudioCtrl() is usable,
     * since it throws for a plain room.
     */
    private TapRTCRoom room(String id, boolean rangeAudio) {
        TapRTCRoom room = TapRTCEngine.get().createRoom(new RoomID(id), rangeAudio);
        room.registerCallback(new TapRTCRoom.Callback() {
            public void onEnterSuccess() { events.add("enter"); }
            public void onEnterFailure(String errorInfo) { events.add("enterFailure " + errorInfo); }
            public void onExit() { events.add("exit"); }
            public void onDisconnect() { events.add("disconnect"); }
            public void onReConnected() { events.add("reconnected"); }
            public void onUserEnter(UserID userId) { events.add("userEnter " + userId); }
            public void onUserExit(UserID userId) { events.add("userExit " + userId); }
            public void onUserSpeakStart(UserID userId, int volume) { events.add("speak " + userId + " " + volume); }
            public void onUserSpeakEnd(UserID userId) { events.add("silent " + userId); }
        });
        return room;
    }

    /**
     * The engine's joined room, which is null after an exit, a fatal disconnect or a failed join;
     * the cast relies on init having built a GMERTCEngine.
     */
    private static GMERTCRoom currentRoom() {
        return ((GMERTCEngine) TapRTCEngine.get()).getCurrentRoom();
    }

    private void joined(TapRTCRoom room) throws Exception {
        room.join(new Authority("granted"));
        // Drains queued main-thread work so the enter callback has been delivered before the last
        // event is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("enter", events.get(events.size() - 1));
    }

    /**
     * Builds the Intent that OnEvent reads for user updates: event_id selects the kind (1 enter, 2
     * exit, 5 speak start and 6 speak end, as the expected events in userEventsAndAudioControls
     * show), and user_list names the users.
     */
    private static Intent users(int eventId, String... openIds) {
        return new Intent().putExtra("event_id", eventId).putExtra("user_list", openIds);
    }

    @Test
    public void joinEntersWithServerTokenThenExit() throws Exception {
        TapRTCRoom room = room("r1", false);
        joined(room);
        assertSame(room, currentRoom());
        assertEquals("r1", gme.roomId);
        // With the HIGH profile from setUp, the room type passed to GME is expected to be 3.
        assertEquals(3, gme.roomType);
        // The auth buffer must hold the bytes of the token the server issued for user me and room
        // r1; Base64 NO_WRAP re-encodes them for the comparison.
        assertEquals(server.rooms.issued("me", "r1"), Base64.encodeToString(gme.authBuffer, Base64.NO_WRAP));
        try {
            // Only one room can be joined at a time: joining r2 while r1 is current throws.
            room("r2", false).join(new Authority("granted"));
            fail();
        } catch (TapRTCException e) {
            assertEquals("You have joined room!", e.getMessage());
        }
        // Two users enter; the exit that follows must leave an empty user list, no current room
        // and no GME room id.
        currentRoom().OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(1, "a", "b"));
        room.exit();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("enter", "userEnter a", "userEnter b", "exit"), events);
        assertTrue(room.getUsers().isEmpty());
        assertNull(currentRoom());
        assertNull(gme.roomId);
    }

    @Test
    public void refusedUserAndTokenFail() {
        try {
            // An empty authority fails with code 40301, which reaches the caller as the
            // TapNetException cause of a TapRTCException; no callback fires and no room becomes
            // current.
            room("r1", false).join(new Authority(""));
            fail();
        } catch (TapRTCException e) {
            assertTrue(e.getCause() instanceof TapNetException);
            assertEquals(40301, ((TapNetException) e.getCause()).getCode());
        }
        assertNull(currentRoom());
        assertTrue(events.isEmpty());
        Config noUser = new Config();
        noUser.userId = new UserID("");
        try {
            TapRTCEngine.init(app, noUser);
            fail();
        } catch (TapRTCException e) {
            assertEquals(-9, e.getCode());
        }
    }

    @Test
    public void rangeAudioRoomNeedsTeam() throws Exception {
        TapRTCRoom room = room("world", true);
        try {
            // A range-audio room cannot be joined before a team is set, and the failed join leaves
            // no current room.
            room.join(new Authority("granted"));
            fail();
        } catch (TapRTCException e) {
            assertEquals("You must set team_id before enter team room!", e.getMessage());
        }
        assertNull(currentRoom());
        TapRTCRangeAudioCtrl ctrl = room.rangeAudioCtrl();
        assertTrue(ctrl.setRangeAudioTeam(new TeamID(7)));
        joined(room);
        // Team 7 and TEAM mode reach GME on join; the WORLD mode, range 50 and position (1, 2, 3)
        // that follow are passed through unchanged.
        assertEquals(7, gme.rangeAudioTeamId);
        assertEquals(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_TEAM, gme.rangeAudioMode);
        assertTrue(ctrl.setRangeAudioMode(TapRTCRangeAudioCtrl.RangeAudioMode.WORLD));
        assertEquals(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_WORLD, gme.rangeAudioMode);
        assertTrue(ctrl.updateAudioReceiverRange(50));
        assertEquals(50, gme.GetRoom().audioRecvRange);
        assertTrue(ctrl.updateSelfPosition(new Position(1, 2, 3), null));
        assertArrayEquals(new int[]{1, 2, 3}, gme.GetRoom().selfPosition);
        try {
            // Asking a room created without range audio for its range-audio control throws a
            // RuntimeException.
            room("plain", false).rangeAudioCtrl();
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void spatializerCopiesModelAndNeedsForward() throws Exception {
        TapRTCRoom room = room("world", true);
        room.rangeAudioCtrl().setRangeAudioTeam(new TeamID(1));
        joined(room);
        TapRTCRangeAudioCtrl ctrl = room.rangeAudioCtrl();
        assertTrue(ctrl.enableSpatializer(true, false));
        // Enabling the spatializer writes the model file into the app's files dir and hands its
        // absolute path to the audio control; a non-empty file shows the copy took place.
        File model = new File(app.getFilesDir(), "taprtc_gme_spatializer_v1.model");
        assertEquals(model.getAbsolutePath(), gme.GetAudioCtrl().spatializerModelPath);
        assertTrue(model.length() > 0);
        assertTrue(ctrl.isEnableSpatializer());
        try {
            // With the spatializer on, a position update that has no forward vector is rejected.
            ctrl.updateSelfPosition(new Position(0, 0, 0), null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("This room enabled spatializer, but forward is null!", e.getMessage());
        }
        TapRTCRangeAudioCtrl.Axis axis = new TapRTCRangeAudioCtrl.Axis(0, 0, 1);
        // Axis (0, 0, 1) is given for all three forward axes, so GME's axisForward must end up as
        // {0, 0, 1}.
        assertTrue(ctrl.updateSelfPosition(new Position(0, 0, 0), new TapRTCRangeAudioCtrl.Forward(axis, axis, axis)));
        assertArrayEquals(new float[]{0, 0, 1}, gme.GetRoom().axisForward, 0f);
    }

    @Test
    public void userEventsAndAudioControls() throws Exception {
        TapRTCRoom room = room("r1", false);
        joined(room);
        GMERTCRoom gmeRoom = currentRoom();
        gmeRoom.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(1, "a", "b"));
        assertEquals(2, room.getUsers().size());
        // The level for a is set before the speak-start event, so the speak callback carries
        // volume 42.
        gme.GetAudioCtrl().recvStreamLevels.put("a", 42);
        gmeRoom.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(5, "a"));
        gmeRoom.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(6, "a"));
        gmeRoom.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, users(2, "b"));
        assertEquals(Arrays.asList(new UserID("a")), room.getUsers());
        // Result 7001 leaves the room current, and the reconnect event then reports reconnected;
        // result 10003 instead ends the room, reporting exit and clearing the user list.
        gmeRoom.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT, new Intent().putExtra("result", 7001));
        gmeRoom.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS, new Intent());
        assertSame(gmeRoom, currentRoom());
        gmeRoom.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT, new Intent().putExtra("result", 10003));
        assertNull(currentRoom());
        assertTrue(room.getUsers().isEmpty());
        assertEquals(Arrays.asList("enter", "userEnter a", "userEnter b", "speak a 42", "silent a", "userExit b",
                "disconnect", "reconnected", "exit"), events);

        // These calls come after the room has left currentRoom and still return true, acting on
        // the audio control's blacklist and receiver flag.
        assertTrue(room.disableUserAudio(new UserID("a")));
        assertTrue(gme.GetAudioCtrl().audioBlackList.contains("a"));
        assertTrue(room.enableUserAudio(new UserID("a")));
        assertFalse(gme.GetAudioCtrl().audioBlackList.contains("a"));
        assertTrue(room.enableAudioReceiver(false));
        assertFalse(gme.GetAudioCtrl().IsAudioRecvEnabled());
        assertTrue(room.enableAudioReceiver(true));
        assertTrue(room.isAudioReceiverEnabled());
    }

    @Test
    public void gmeErrorsMapToRtcCodes() throws Exception {
        // Code 0 is success and must not throw.
        GMEErrorHelper.checkGMEError(0);
        // Pairs of GME code and expected TapRTC code; several GME codes share one result (7001 and
        // 10005 give -3, 1005 and 7000 give -8), and an unlisted code such as 12345 falls back to
        // -1.
        int[][] codes = {{1004, -9}, {7006, -4}, {7001, -3}, {10005, -3}, {1005, -8}, {7000, -8},
                {7007, -5}, {1101, -10}, {1201, -12}, {1202, -11}, {7009, -6}, {12345, -1}};
        for (int[] code : codes) {
            try {
                GMEErrorHelper.checkGMEError(code[0]);
                fail();
            } catch (TapRTCException e) {
                // The message names the GME code, so a failure shows which pair broke.
                assertEquals("GME " + code[0], code[1], e.getCode());
            }
        }
    }
}
