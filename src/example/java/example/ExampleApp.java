/*
 * Drives the SDK end to end inside a Robolectric test against a local StubServer: common config
 * first, then the marquee, the item list, the pay screen and the voice room, one step after
 * another. A single done flag is reset before each step, set by that step's callback and polled by
 * waitUntil, which also idles the main looper so posted callbacks get run. TapCommon's config has
 * to be set before the payment calls, since TapPayment reads client_id from it. The server is
 * stopped in finally whatever happens.
 */
package example;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.billboard.MarqueeListener;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.ui.MarqueeManager;
import com.tapsdk.payment.R;
import com.tapsdk.payment.ui.app.AppPayDialogFragment;
import com.taptap.payment.api.ITapPayment;
import com.taptap.payment.api.UnityApplication;
import com.taptap.payment.api.bean.Item;
import com.taptap.payment.api.bean.Order;
import com.taptap.payment.shell.TapPayment;
import com.taptap.taprtc.Authority;
import com.taptap.taprtc.Config;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.UserID;
import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The SDK in its host: an app whose Application class is UnityApplication, run under Robolectric
 * against the server stand-in. It shows the marquee, lists items, opens the pay screen and joins a
 * voice room, printing what each part showed or answered. Run: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = UnityApplication.class)
public class ExampleApp {
    /**
     * Shared step flag; the SDK callbacks that set it run when waitUntil idles the main looper,
     * and each step clears it before starting.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        // Started first because its url() feeds both TapConfig.serverUrl and the voice room's
        // token server setting.
        StubServer server = StubServer.start();
        try {
            TapConfig config = new TapConfig();
            config.appContext = RuntimeEnvironment.getApplication();
            config.clientId = "example-client";
            config.clientToken = "example-token";
            config.serverUrl = server.url();
            // Stored globally; TapPayment.clientQuery and the pay screen's order creation read
            // client_id from here.
            TapCommon.setTapConfig(config);
            // A created and started plain Activity that hosts the marquee and the pay dialog.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            MarqueeManager.getInstance().config(config, "example-device");
            MarqueeManager.getInstance().startFetchMarqueeData(activity, new MarqueeListener() {
                public void onShow(Marquee marquee, MarqueeConfig marqueeConfig) {
                    print("marquee shows: " + marquee.content);
                    done = true;
                }

                public void onClose() {
                    print("marquee closed");
                }
            });
            // Waits for onShow only, because onClose never sets the flag.
            waitUntil(() -> done);
            MarqueeManager.getInstance().stopFetchMarqueeData(true);

            // Cleared so the next wait does not pass at once on the marquee's leftover true.
            done = false;
            // Both onFinish and onError set the flag, so a failed lookup prints and moves on
            // instead of running into the timeout.
            TapPayment.getInstance().queryItems(new String[]{"gems_60", "monthly_card"}, new ITapPayment.Callback<Item[]>() {
                public void onFinish(Item[] items) {
                    for (Item item : items) {
                        print("item: " + item.id + " " + item.name + " " + item.price + " " + item.currency);
                    }
                    done = true;
                }

                public void onError(ITapPayment.Error error) {
                    print("items failed: " + error);
                    done = true;
                }
            });
            waitUntil(() -> done);

            done = false;
            // Opens the pay screen for one gems_60; only onCancel sets the flag, because the demo
            // closes the screen itself.
            TapPayment.getInstance().requestPayFlow(activity, "example-user", "gems_60", 1, "example-extra", new ITapPayment.PayCallback() {
                public void onFinish(Order order, String extra) {
                    print("paid: " + order);
                }

                public void onCancel(String orderId) {
                    print("pay screen closed, order " + orderId);
                    done = true;
                }

                public void onError(ITapPayment.Error error, String orderId) {
                    print("pay failed: " + error + ", order " + orderId);
                }
            });
            // show() only commits the fragment transaction; running it now makes the fragment
            // findable by its TAG and creates its view.
            activity.getFragmentManager().executePendingTransactions();
            AppPayDialogFragment screen = (AppPayDialogFragment) activity.getFragmentManager().findFragmentByTag(AppPayDialogFragment.TAG);
            LinearLayout channels = screen.getView().findViewById(R.id.ll_channels);
            // The channel rows are added only after the channel request answers on the main
            // looper.
            waitUntil(() -> channels.getChildCount() > 0);
            for (int i = 0; i < channels.getChildCount(); i++) {
                print("pay channel: " + ((TextView) channels.getChildAt(i)).getText());
            }
            // Close goes through sendResult(2, "user cancel"); no order was created, so TapPayment
            // reports onCancel with order id "".
            screen.getView().findViewById(R.id.iv_close).performClick();
            waitUntil(() -> done);

            done = false;
            Config rtcConfig = new Config();
            rtcConfig.appId = "example-gme-app";
            rtcConfig.userId = new UserID("example-user");
            rtcConfig.serverUrl = server.url();
            // init first calls userId.validate(); a TapRTCException from it fails the run.
            TapRTCEngine.init(activity, rtcConfig);
            // false: this room does not use range audio.
            TapRTCRoom room = TapRTCEngine.get().createRoom(new RoomID("example-room"), false);
            room.registerCallback(new TapRTCRoom.Callback() {
                public void onEnterSuccess() {
                    print("voice room entered; users: " + room.getUsers());
                    // Leaving right away lets onExit end the step.
                    room.exit();
                }

                public void onEnterFailure(String errorInfo) {
                    print("voice room refused: " + errorInfo);
                    done = true;
                }

                public void onExit() {
                    print("voice room exited");
                    done = true;
                }

                public void onDisconnect() {
                }

                public void onReConnected() {
                }

                public void onUserEnter(UserID userId) {
                    print("user entered: " + userId);
                }

                public void onUserExit(UserID userId) {
                }

                public void onUserSpeakStart(UserID userId, int volume) {
                }

                public void onUserSpeakEnd(UserID userId) {
                }
            });
            // An empty authority is tried first; if join throws, the message and its cause's
            // message are printed and the real join follows.
            try {
                room.join(new Authority(""));
            } catch (Exception e) {
                print("join without authority: " + e.getMessage() + " (" + e.getCause().getMessage() + ")");
            }
            room.join(new Authority("example-authority"));
            // Ends on onExit after a successful entry, or on onEnterFailure.
            waitUntil(() -> done);
        } finally {
            // Runs even when an assertion or timeout fails the run.
            server.stop();
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 10000 ms, so about 1000 rounds before the assertion fails
        // with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what is queued on the main looper; that is how the SDK callbacks posted there
            // get delivered.
            ShadowLooper.idleMainLooper();
        }
    }
}
