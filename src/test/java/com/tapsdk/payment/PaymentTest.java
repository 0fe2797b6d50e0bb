/*
 * Robolectric tests of the payment screens against a local StubServer. The app pay dialog loads
 * its channel list from the server, creates an order and pays it through WeChat, Alipay or a
 * WeChat QR code. The web pay dialog turns page URLs, scheme links and load errors into its
 * callbacks. Purchase results are recorded as "code:remark" in results, so tests compare whole
 * result lists. PayTask.answer is the result code the Alipay call returns.
 */
package com.tapsdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.impl.alipay.AlipayTaskActivity;
import com.tapsdk.payment.impl.wechat.WXPayEntryActivity;
import com.tapsdk.payment.impl.wechat.WechatPayTaskImpl;
import com.tapsdk.payment.ui.app.AppPayDialogFragment;
import com.tapsdk.payment.ui.app.AppPayQrCodeDialogFragment;
import com.tapsdk.payment.ui.web.WebPayDialogFragment;
import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private StubServer server;
    private Activity activity;
    private final List<String> results = new ArrayList<>();
    /**
     * Example: a user cancel arrives as "2:user cancel", and a success with an empty remark as
     * "0:".
     */
    private final PurchaseCallback record = (code, remark) -> results.add(code + ":" + remark);

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TapConfig c = new TapConfig();
        c.appContext = RuntimeEnvironment.getApplication();
        c.clientId = "client-1";
        c.clientToken = "token-1";
        c.serverUrl = server.url();
        TapCommon.setTapConfig(c);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Static field, so it is reset after each test to keep a test's chosen answer out of the
        // next one.
        PayTask.answer = "4000";
    }

    /**
     * Shows the pay dialog for quantity 2 and runs the pending fragment transaction, so the
     * dialog's view exists when this returns.
     */
    private AppPayDialogFragment openPayScreen(String itemId, String userId) {
        BillingFlowParams params = new BillingFlowParams();
        params.itemId = itemId;
        params.quantity = 2;
        params.userId = userId;
        AppPayDialogFragment screen = AppPayDialogFragment.newInstance(params);
        screen.setPurchaseCallback(record);
        screen.show(activity.getFragmentManager(), AppPayDialogFragment.TAG);
        activity.getFragmentManager().executePendingTransactions();
        return screen;
    }

    /** Waits for the channel list, picks the one shown as text; returns all channel texts. */
    private List<String> choose(AppPayDialogFragment screen, String text) throws InterruptedException {
        LinearLayout list = screen.getView().findViewById(R.id.ll_channels);
        await(() -> list.getChildCount() > 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
            if (texts.get(i).equals(text)) {
                // The loop continues after the click, so every channel text is still returned. A
                // text that matches no entry clicks nothing.
                list.getChildAt(i).performClick();
            }
        }
        return texts;
    }

    /**
     * Channels come in server order. Choosing WeChat Pay creates a server order with channel
     * WX_APP_PAY and price 12.00 for the quantity of 2. It then reports code 1 because no WeChat
     * app is installed, and removes the dialog.
     */
    @Test
    public void payScreenListsChannelsAndStartsWechatPayWhichReportsNoApp() throws Exception {
        AppPayDialogFragment screen = openPayScreen("gems_60", "user-1");
        assertEquals("[WeChat Pay, Alipay, WeChat QR Pay]", choose(screen, "WeChat Pay").toString());
        await(() -> !results.isEmpty());
        assertEquals("[1:WeChat app not installed]", results.toString());
        assertEquals("WX_APP_PAY", server.payment.orders.get(screen.getOrderId()).getString("channel"));
        assertEquals("12.00", server.payment.orders.get(screen.getOrderId()).getString("price"));
        assertFalse(screen.isAdded());
    }

    /**
     * An empty client id makes the channel load show the retry text. After the id is restored, the
     * retry click loads the channels. Choosing Alipay for an unknown item shows the server's
     * message in the toast. The close button then reports 2:user cancel and removes the dialog.
     */
    @Test
    public void payScreenRetriesChannelLoadShowsOrderErrorAndCloseCancels() throws Exception {
        TapCommon.getTapConfig().clientId = "";
        AppPayDialogFragment screen = openPayScreen("no_such_item", "user-1");
        TextView error = screen.getView().findViewById(R.id.tv_error_retry);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.tappayment_loading_error_retry), error.getText().toString());
        TapCommon.getTapConfig().clientId = "client-1";
        error.performClick();
        choose(screen, "Alipay");
        TextView toast = screen.getView().findViewById(R.id.tv_toast);
        await(() -> toast.getVisibility() == View.VISIBLE);
        assertEquals("item not found: no_such_item", toast.getText().toString());
        screen.getView().findViewById(R.id.iv_close).performClick();
        // Runs the posted close work, so the callback and fragment removal happen before the
        // asserts.
        ShadowLooper.idleMainLooper();
        assertEquals("[2:user cancel]", results.toString());
        assertFalse(screen.isAdded());
    }

    /**
     * Pays for gems_300 with Alipay and returns the first result plus the environment PayTask was
     * called with. PayTask's order info must contain the dialog's order id.
     */
    private String payWithAlipay(String userId, String answer) throws Exception {
        results.clear();
        PayTask.answer = answer;
        AppPayDialogFragment screen = openPayScreen("gems_300", userId);
        choose(screen, "Alipay");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Robolectric doesn't launch started activities, so the captured Intent is used to create
        // AlipayTaskActivity here.
        Robolectric.buildActivity(AlipayTaskActivity.class, shadowOf(activity).getNextStartedActivity()).create();
        await(() -> !results.isEmpty());
        assertTrue(PayTask.lastOrderInfo.contains(screen.getOrderId()));
        return results.get(0) + " " + PayTask.lastEnv;
    }

    /**
     * Answer "9000" for user tester-1 gives "0: SANDBOX": code 0, an empty remark, and PayTask
     * called in SANDBOX.
     */
    @Test
    public void testerPaysInSandbox() throws Exception {
        assertEquals("0: SANDBOX", payWithAlipay("tester-1", "9000"));
    }

    /**
     * For each errCode, a task is created with record as its callback, and then a new
     * WXPayEntryActivity receives a PayResp with that code. The task is never passed to the
     * activity, so the activity must reach it through the payment code. Code 0 maps to success
     * with an empty remark, -2 to user cancel, and -1 to code 1 with errStr as the remark.
     */
    @Test
    public void wechatEntryActivityHandsWechatsAnswerToTheTask() throws Exception {
        for (int errCode : new int[]{0, -2, -1}) {
            // Double-brace initializer: an anonymous subclass that sets the inherited
            // purchaseCallback field right after construction.
            new WechatPayTaskImpl(activity) {{
                purchaseCallback = record;
            }};
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            resp.errStr = "errStr" + errCode;
            Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("[0:, 2:user cancel, 1:errStr-1]", results.toString());
    }

    /**
     * Picks WeChat QR Pay in a new pay dialog and waits until the QR dialog fragment is found by
     * its tag.
     */
    private AppPayQrCodeDialogFragment openQrPay() throws Exception {
        choose(openPayScreen("gems_60", "user-1"), "WeChat QR Pay");
        await(() -> activity.getFragmentManager().findFragmentByTag(AppPayQrCodeDialogFragment.TAG) != null);
        return (AppPayQrCodeDialogFragment) activity.getFragmentManager().findFragmentByTag(AppPayQrCodeDialogFragment.TAG);
    }

    /**
     * The QR image is 232 px wide. While the order is unpaid, nothing is reported and the dialog
     * stays open. Once the server marks the order paid, 0 is reported and the dialog closes. A
     * second QR dialog closed with its button reports 2:user cancel.
     */
    @Test
    public void qrPayShowsImagePollsUntilPaidAndCloseCancels() throws Exception {
        AppPayQrCodeDialogFragment qr = openQrPay();
        ImageView image = qr.getView().findViewById(R.id.iv_wx_pay_qr_code);
        assertEquals(232, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // A real six-second wait, then the looper is drained, so work tied to wall time or posted
        // from other threads has run before the check.
        Thread.sleep(6000);
        ShadowLooper.idleMainLooper();
        assertTrue(results.isEmpty() && qr.isAdded());
        // Takes the first order id; the server starts empty in setUp and this test has created
        // only one order.
        server.payment.setPaid(server.payment.orders.keySet().iterator().next());
        await(() -> !results.isEmpty());
        assertEquals("[0:]", results.toString());
        assertFalse(qr.isAdded());

        results.clear();
        openQrPay().getView().findViewById(R.id.iv_close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[2:user cancel]", results.toString());
    }

    /**
     * Shows a web pay dialog for the URL with an empty second argument. It records each callback
     * as "cancel:", "complete:" or "fail:<code>:", followed by the return URL.
     */
    private WebPayDialogFragment openWebPay(String url) {
        WebPayDialogFragment dialog = WebPayDialogFragment.newInstance(url, "");
        dialog.setWebPayCallback(new WebPayDialogFragment.WebPayCallback() {
            public void userCancel(String returnUrl) {
                results.add("cancel:" + returnUrl);
            }

            public void payComplete(String returnUrl) {
                results.add("complete:" + returnUrl);
            }

            public void payFail(String errCode, String returnUrl) {
                results.add("fail:" + errCode + ":" + returnUrl);
            }
        });
        dialog.show(activity.getFragmentManager(), WebPayDialogFragment.TAG);
        activity.getFragmentManager().executePendingTransactions();
        return dialog;
    }

    /**
     * Reads the WebViewClient the dialog installed through Robolectric's WebView shadow, so tests
     * can call its callbacks directly.
     */
    private static WebViewClient client(WebPayDialogFragment dialog) {
        return shadowOf((WebView) dialog.getView().findViewById(R.id.containerWebView)).getWebViewClient();
    }

    @Test
    public void webPayReportsHashesSchemeLaunchAndNetworkError() throws Exception {
        String url = server.url() + "/pay";
        WebPayDialogFragment success = openWebPay(url), fail = openWebPay(url), cancelled = openWebPay(url);
        WebPayDialogFragment launched = openWebPay(url), broken = openWebPay(url);
        client(success).onPageFinished(null, url + "#success");
        client(fail).onPageFinished(null, url + "#fail");
        client(cancelled).onPageFinished(null, url + "#cancel");
        // Runs tasks due within one second of looper time, so dismissals posted with a delay have
        // completed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(success.isAdded() || fail.isAdded() || cancelled.isAdded());
        assertTrue(client(launched).shouldOverrideUrlLoading(null, "alipays://platformapi/startapp?appId=1"));
        launched.getView().findViewById(R.id.closeButton).performClick();
        WebResourceError refused = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "connection refused";
            }
        };
        client(broken).onReceivedError(null, request(false), refused); // an image or script of the page
        assertEquals(View.GONE, broken.getView().findViewById(R.id.netErrorView).getVisibility());
        client(broken).onReceivedError(null, request(true), refused);
        assertEquals(View.VISIBLE, broken.getView().findViewById(R.id.netErrorView).getVisibility());
        broken.getView().findViewById(R.id.closeButton).performClick();
        assertEquals("[complete:" + url + "#success, fail:web pay fail:" + url + "#fail, cancel:" + url + "#cancel, "
                + "complete:, cancel:]", results.toString());
    }

    /**
     * The proxy answers getUrl with Uri.EMPTY and every other call with forMainFrame, so only
     * getUrl and methods returning boolean may be called on it, such as isForMainFrame.
     */
    private static WebResourceRequest request(boolean forMainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(PaymentTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.EMPTY : forMainFrame);
    }
}
