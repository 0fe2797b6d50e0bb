/*
 * Robolectric tests of the scrolling-announcement feature against a local StubServer. setUp points
 * TapCommon's config at the server and resets the MarqueeManager and FontCacheUtil singletons
 * through reflection. It then builds a resumed Activity. Tests drive the manager to fetch, show
 * and dismiss the marquee dialog, and check the read records and font downloads the server saw.
 * They also call BillboardDataModel requests directly and step MarqueeTextView's scrolling by
 * advancing the main looper's clock. Listener callbacks are recorded as strings in events, so
 * assertions compare the exact order of shows and closes.
 */
package com.tapsdk.billboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.await;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tapsdk.billboard.model.BillboardDataModel;
import com.tapsdk.billboard.ui.MarqueeManager;
import com.tapsdk.billboard.ui.MarqueeTextView;
import com.tapsdk.billboard.utils.FontCacheUtil;
import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MarqueeTest {
    private static final String UUID = "device-1";
    /**
     * The process-wide singleton, shared by every test. setUp clears its held config, and tearDown
     * stops fetching and removes all listeners, so no state carries into the next test.
     */
    private final MarqueeManager manager = MarqueeManager.getInstance();
    private final BillboardDataModel model = new BillboardDataModel();
    private final List<String> events = new ArrayList<>();
    /**
     * Example: marquee 1 shown with the server's font records "show 1 <server
     * url>/billboard/font.ttf".
     */
    private final MarqueeListener listener = new MarqueeListener() {
        public void onShow(Marquee marquee, MarqueeConfig config) {
            events.add("show " + marquee.id + " " + config.customFont);
        }

        public void onClose() {
            events.add("close");
        }
    };
    private StubServer server;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TapConfig config = new TapConfig();
        config.appContext = RuntimeEnvironment.getApplication();
        config.clientId = "cid";
        config.clientToken = "token";
        config.serverUrl = server.url();
        TapCommon.setTapConfig(config);
        // a fresh process: the singletons hold no config, no fonts
        set(manager, "marqueeConfig", null);
        restartFontCache();
        // Configured after the reset, with this test's server and the fixed device id UUID, which
        // the server keys read records by.
        manager.config(config, UUID);
        // setup() runs the activity through create, start and resume, so the marquee dialog
        // fragment can be added to it.
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        // With true, the open dialog is closed as well, as
        // heldConfigShowsWithoutFetchAndStopDismisses checks.
        manager.stopFetchMarqueeData(true);
        manager.unRegisterAllMarqueeListeners();
        server.stop();
    }

    /**
     * The server has two unread marquees. The first shows with the downloaded custom font and
     * survives a lifecycle round trip, and the first tracking event is app_init. Then both scroll
     * in turn and the dialog closes. Both ids end up read on the server, and the font was fetched
     * once for both.
     */
    @Test
    public void marqueesScrollInTurnAreMarkedReadAndCloseTheDialog() throws Exception {
        manager.startFetchMarqueeData(controller.get(), listener);
        await(() -> text().contains("Welcome, the server opens at 10:00"));
        // Leading space because listener entries join the id and the font with a space.
        String font = " " + server.url() + "/billboard/font.ttf";
        controller.pause().stop().start().resume(); // to the background and back: still showing
        // A single show event means the round trip neither re-showed marquee 1 nor moved on to
        // marquee 2.
        assertEquals(Arrays.asList("show 1" + font), events);
        await(() -> !server.billboard.trackEvents().isEmpty());
        assertEquals("app_init", server.billboard.trackEvents().get(0).get("action"));
        await(() -> events.contains("close")); // idling the looper scrolls each to its end
        assertEquals(Arrays.asList("show 1" + font, "show 2" + font, "close"), events);
        // Read marks reach the server asynchronously, hence the wait for both ids.
        await(() -> server.billboard.readIds(UUID).size() == 2);
        assertFalse(showing());
        assertEquals(1, server.billboard.fontDownloads());
    }

    /**
     * Saving instance state while the marquee shows must produce a Bundle that can be written to a
     * Parcel. An unparcelable value in the saved state would throw in writeToParcel.
     */
    @Test
    public void savedStateOfAShowingMarqueeWritesToParcel() throws Exception {
        manager.startFetchMarqueeData(controller.get(), listener);
        await(() -> !events.isEmpty());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
    }

    /**
     * The pattern config is fetched through the model and handed to the manager, and then the
     * pattern endpoint is made to fail. The marquee still shows from the held config, and events
     * reach the listener registered separately, since null is passed to start. Stopping with true
     * closes the dialog, and the font is downloaded once.
     */
    @Test
    public void heldConfigShowsWithoutFetchAndStopDismisses() throws Exception {
        manager.setMarqueeConfig(get(model.getMarqueePatternDetail("cid", UUID, "token")));
        // Set after the direct fetch, so only the manager's later pattern requests fail.
        server.billboard.patternUnavailable = true;
        manager.registerMarqueeListener(listener);
        manager.startFetchMarqueeData(controller.get(), null);
        await(() -> text().contains("Welcome"));
        manager.stopFetchMarqueeData(true);
        await(() -> events.contains("close"));
        assertFalse(showing());
        assertEquals(1, server.billboard.fontDownloads());
    }

    /**
     * A successful getAllPatternDetail call runs first. Then the pattern endpoint fails, and the
     * manager still shows marquee 1 with its custom font, taken from the config that the earlier
     * call left cached.
     */
    @Test
    public void failedPatternRequestFallsBackToCachedConfig() throws Exception {
        assertNotNull(get(model.getAllPatternDetail(controller.get(), "cid", UUID, "token")));
        server.billboard.patternUnavailable = true;
        manager.startFetchMarqueeData(controller.get(), listener);
        await(() -> !events.isEmpty());
        assertEquals("show 1 " + server.url() + "/billboard/font.ttf", events.get(0));
    }

    /**
     * After marking id 1 read, only [2] is unread. The unreading request makes both unread again,
     * listed as [1, 2].
     */
    @Test
    public void unmarkMakesAnnouncementsUnreadAgain() {
        get(model.submitMarqueeReadingRecord("cid", UUID, Arrays.asList(1), "token"));
        assertEquals(Arrays.asList(2), unreadIds());
        get(model.submitMarqueeUnReading("cid", UUID, "token"));
        assertEquals(Arrays.asList(1, 2), unreadIds());
    }

    /**
     * An empty URL fails synchronously with "invalid url". The first real URL loads
     * asynchronously, hence the await. After the caches are reset, the third call succeeds before
     * it returns, from the font file on disk, so the server still counts a single download.
     */
    @Test
    public void fontDownloadsOnceThenComesFromDiskCache() throws Exception {
        List<Object> results = new ArrayList<>();
        FontCacheUtil.FontCallback callback = new FontCacheUtil.FontCallback() {
            public void onSuccess(Typeface typeface) {
                results.add(typeface);
            }

            public void onFail(Throwable throwable) {
                results.add(throwable.getMessage());
            }
        };
        FontCacheUtil.getInstance().getTypeFaceByFontUrl("", callback);
        assertEquals("invalid url", results.get(0));
        FontCacheUtil.getInstance().getTypeFaceByFontUrl(server.url() + "/billboard/font.ttf", callback);
        await(() -> results.size() == 2);
        restartFontCache(); // memory gone, disk kept
        FontCacheUtil.getInstance().getTypeFaceByFontUrl(server.url() + "/billboard/font.ttf", callback);
        // No await: the disk hit calls back before getTypeFaceByFontUrl returns.
        assertEquals(3, results.size());
        assertTrue(results.get(2) instanceof Typeface);
        assertEquals(1, server.billboard.fontDownloads());
    }

    /**
     * The view has no scroll-state listener. After ten seconds of looper time the scroll offset
     * must not change during one more second, so the scroll has stopped once its repeats ran out.
     */
    @Test
    public void textViewStopsAfterItsRepeatsWithoutListener() throws Exception {
        MarqueeTextView view = new MarqueeTextView(controller.get());
        controller.get().setContentView(view);
        view.setRichText(new Marquee(new JSONObject("{id:1,content:'[{type:paragraph,children:[{text:Hi}]}]'}")),
                null, null, 1, 0xffffffff);
        idle(10000);
        int x = view.getScrollX();
        idle(1000);
        assertEquals(x, view.getScrollX());
    }

    /**
     * Replacing a short text with a longer one must restart scrolling for the new text. The
     * farthest scrollX reached before the finish listener fires must come within 3 px of the
     * second text's measured width. After switching to left-to-right, a new short text reports no
     * further finish within 100 ms and leaves the view's alpha at 1, so it starts in view.
     */
    @Test
    public void textViewScrollsANewTextOverItsOwnWidthAndLeftToRightStartsInView() throws Exception {
        MarqueeTextView view = new MarqueeTextView(controller.get());
        controller.get().setContentView(view);
        List<Integer> finishedAt = new ArrayList<>();
        view.setScrollStateChangeListener(() -> finishedAt.add(view.getScrollX()));
        view.setRichText(marquee("Hi"), null, null, 1, 0xffffffff);
        idle(100);
        String second = "The second announcement is longer than the first";
        view.setRichText(marquee(second), null, null, 1, 0xffffffff);
        idle(0);
        Canvas frame = new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888));
        view.draw(frame); // a frame before the new text is set
        idle(20);
        view.draw(frame);
        int farthest = 0;
        // Capped at 1000 steps of 20 ms, that is 20 seconds of looper time, so a scroll that never
        // finishes fails the assertion instead of looping forever.
        for (int step = 0; step < 1000 && finishedAt.isEmpty(); step++) {
            idle(20);
            farthest = Math.max(farthest, view.getScrollX());
        }
        assertTrue(farthest > view.getPaint().measureText(second) - 3); // 3 px a step

        view.setScrollDirection(MarqueeTextView.SCROLL_DIRECTION_LEFT_TO_RIGHT);
        view.setRichText(marquee("Hi"), null, null, 1, 0xffffffff);
        idle(100);
        assertEquals(1, finishedAt.size());
        assertEquals(1f, view.getAlpha(), 0f);
    }

    /**
     * Marquee id 1 with one paragraph holding the text. The text sits in a double-quoted JSON
     * string nested inside a single-quoted value, so it must contain no quotes or backslashes.
     */
    private static Marquee marquee(String text) throws Exception {
        return new Marquee(new JSONObject("{id:1,content:'[{type:paragraph,children:[{text:\"" + text + "\"}]}]'}"));
    }

    /**
     * Ids of the unread "marquee" items the server returns, in the server's order.
     */
    private List<Integer> unreadIds() {
        List<Integer> ids = new ArrayList<>();
        for (UnreadItem item : get(model.queryUnreadItemAsync("cid", UUID, new java.util.HashSet<>(), "marquee", "token")).dataList) {
            ids.add(item.id);
        }
        return ids;
    }

    /**
     * Null until the marquee dialog fragment has been added under its tag.
     */
    private DialogFragment dialog() {
        return (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("MarqueeDialog");
    }

    /**
     * True only if the fragment exists, has created its Dialog, and that Dialog is showing.
     */
    private boolean showing() {
        return dialog() != null && dialog().getDialog() != null && dialog().getDialog().isShowing();
    }

    /**
     * Empty string while no dialog exists, so await conditions can call contains without null
     * checks.
     */
    private String text() {
        DialogFragment dialog = dialog();
        return dialog == null || dialog.getDialog() == null ? ""
                : ((TextView) dialog.getDialog().findViewById(R.id.mtv_marquee)).getText().toString();
    }

    /**
     * Subscribes and takes the first emitted item. This requires the Observable to emit before
     * subscribe returns, or out.get(0) throws IndexOutOfBoundsException. An error is rethrown from
     * the error handler as an AssertionError.
     */
    private static <T> T get(Observable<T> observable) {
        List<T> out = new ArrayList<>();
        observable.subscribe(out::add, e -> { throw new AssertionError(e); });
        return out.get(0);
    }

    /**
     * Runs each main-looper task that falls due within the given span of looper time; idle(0) runs
     * only the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Clears the singleton's font file cache field and empties its in-memory map, so the next
     * lookup starts with no loaded fonts.
     */
    private static void restartFontCache() throws Exception {
        set(FontCacheUtil.getInstance(), "fontFileCache", null);
        ((HashMap<?, ?>) field(FontCacheUtil.class, "fontCache").get(FontCacheUtil.getInstance())).clear();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /**
     * getDeclaredField finds only fields declared on exactly that class, so set works only when
     * the field is declared on the target's runtime class.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
