/*
 * Robolectric tests of the TapPayment API, run with UnityApplication as the app, which starts the
 * payment instance. Each test uses a fresh StubServer. Callbacks append to the shared results
 * list, which next() waits on and consumes in arrival order, so each assertion pairs with one
 * callback. pay drives a whole purchase through the Alipay channel. The other tests cover item and
 * order queries, consuming orders, the order-list page and Parcel round trips of the beans.
 */
package com.taptap.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.LinearLayout;

import com.alipay.sdk.app.PayTask;
import com.tapsdk.payment.R;
import com.tapsdk.payment.impl.alipay.AlipayTaskActivity;
import com.tapsdk.payment.ui.app.AppPayDialogFragment;
import com.tapsdk.payment.ui.web.WebPayDialogFragment;
import com.taptap.payment.api.ITapPayment;
import com.taptap.payment.api.UnityApplication;
import com.taptap.payment.api.bean.Item;
import com.taptap.payment.api.bean.Order;
import com.taptap.payment.shell.TapPayment;
import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = UnityApplication.class)
public class TapPaymentTest {
    private StubServer server;
    private Activity activity;
    private ITapPayment payment;
    private final List<Object> results = new ArrayList<>();

    /**
     * Each outcome becomes one string whose second word is the order id, e.g. "finish o1 PAID
     * extra-1" or "cancel o1", so tests split on spaces to get the id.
     */
    private final ITapPayment.PayCallback payCallback = new ITapPayment.PayCallback() {
        public void onFinish(Order order, String extra) {
            results.add("finish " + order.id + " " + order.state + " " + extra);
        }

        public void onCancel(String orderId) {
            results.add("cancel " + orderId);
        }

        public void onError(ITapPayment.Error error, String orderId) {
            results.add("error " + orderId + " " + error.getMessage());
        }
    };

    /**
     * Success records the data object itself, and an error records only its code, so tests can
     * compare against an Error.Code with equals.
     */
    private <T> ITapPayment.Callback<T> record() {
        return new ITapPayment.Callback<T>() {
            public void onFinish(T data) {
                results.add(data);
            }

            public void onError(ITapPayment.Error error) {
                results.add(error.code);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TapConfig c = new TapConfig();
        c.appContext = RuntimeEnvironment.getApplication();
        c.clientId = "client-1";
        c.serverUrl = server.url();
        TapCommon.setTapConfig(c);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        payment = TapPayment.getInstance(); // started by UnityApplication
    }

    @After
    public void tearDown() {
        server.stop();
        PayTask.answer = "4000";
    }

    /**
     * Waits until a callback has been recorded and removes the oldest, so consecutive calls read
     * results in order.
     */
    private Object next() throws InterruptedException {
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** requestPayFlow paid with Alipay, whose stand-in gives answer; paidFirst: test code sets the order paid. */
    private String pay(String answer, boolean paidFirst) throws InterruptedException {
        PayTask.answer = answer;
        // Snapshot of the existing order ids, so only the order this purchase creates gets marked
        // paid.
        Set<String> before = new HashSet<>(server.payment.orders.keySet());
        payment.requestPayFlow(activity, "user-1", "gems_60", 2, "extra-1", payCallback);
        activity.getFragmentManager().executePendingTransactions();
        AppPayDialogFragment screen = (AppPayDialogFragment) activity.getFragmentManager().findFragmentByTag(AppPayDialogFragment.TAG);
        LinearLayout list = screen.getView().findViewById(R.id.ll_channels);
        // Waits for at least two channels, because the click takes the second entry.
        await(() -> list.getChildCount() > 1);
        list.getChildAt(1).performClick(); // Alipay
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the Intent, so the polling lambda stores it in the
        // one-slot array rather than asking again.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The order is marked paid after it exists but before AlipayTaskActivity runs, so the flow
        // finds it paid.
        for (String id : server.payment.orders.keySet()) {
            if (paidFirst && !before.contains(id)) {
                server.payment.setPaid(id);
            }
        }
        Robolectric.buildActivity(AlipayTaskActivity.class, started[0]).create();
        // The cast holds because payCallback records only strings.
        return (String) next();
    }

    /**
     * Answer "4000" ends in an error, and the order stays on the server. "6001" ends in a cancel
     * for a new, different order. "9000" with the order paid first finishes with state PAID and
     * the extra passed to requestPayFlow.
     */
    @Test
    public void payFlowEndsInErrorCancelOrFinishWithTheOrder() throws Exception {
        String unpaid = pay("4000", false);
        String orderId = unpaid.split(" ")[1];
        assertTrue(unpaid, unpaid.startsWith("error ") && server.payment.orders.containsKey(orderId));
        String cancel = pay("6001", false);
        assertTrue(cancel, cancel.matches("cancel \\S+") && !cancel.endsWith(orderId));
        String finish = pay("9000", true);
        assertTrue(finish, finish.matches("finish \\S+ PAID extra-1"));
    }

    /**
     * gems_300 comes back second, matching the request order, priced 30.00. Including an unknown
     * id turns the whole query into ITEM_NOT_FOUND.
     */
    @Test
    public void queryItemsAndMissingItem() throws Exception {
        payment.queryItems(new String[]{"gems_60", "gems_300"}, record());
        Item[] items = (Item[]) next();
        assertEquals("gems_300", items[1].id);
        // BigDecimal.equals also compares scale, so the price must be exactly 30.00, not 30 or
        // 30.0.
        assertEquals(new BigDecimal("30.00"), items[1].price);
        payment.queryItems(new String[]{"gems_60", "no_such_item"}, record());
        assertEquals(ITapPayment.Error.Code.ITEM_NOT_FOUND, next());
    }

    /**
     * An unpaid order queries as PAYMENT_PENDING with its extra. Consuming it is refused with
     * ORDER_VERIFY_ERROR. Once the server marks it paid, consuming by id and token returns it
     * COMPLETED. An unknown id gives ORDER_NOT_FOUND, and with the server stopped the same query
     * gives NETWORK_ERROR.
     */
    @Test
    public void consumeIsRefusedUntilTheOrderIsPaid() throws Exception {
        String orderId = pay("4000", false).split(" ")[1];
        payment.queryOrder(orderId, record());
        Order order = (Order) next();
        assertEquals(Order.State.PAYMENT_PENDING, order.state);
        assertEquals("extra-1", order.extra);
        payment.consumeOrder(order, record());
        assertEquals(ITapPayment.Error.Code.ORDER_VERIFY_ERROR, next());
        server.payment.setPaid(orderId);
        payment.consumeOrder(orderId, order.token, record());
        assertEquals(Order.State.COMPLETED, ((Order) next()).state);
        payment.queryOrder("no-such-order", record());
        assertEquals(ITapPayment.Error.Code.ORDER_NOT_FOUND, next());
        server.stop();
        payment.queryOrder(orderId, record());
        assertEquals(ITapPayment.Error.Code.NETWORK_ERROR, next());
    }

    /**
     * The order list opens as a web pay dialog. Its URL argument is the server's orders page, with
     * the client id and item id as query parameters.
     */
    @Test
    public void openUserOrderListShowsThePageForTheItem() {
        payment.openUserOrderList(activity, "gems_60");
        activity.getFragmentManager().executePendingTransactions();
        WebPayDialogFragment dialog = (WebPayDialogFragment) activity.getFragmentManager().findFragmentByTag(WebPayDialogFragment.TAG);
        Uri url = Uri.parse(dialog.getArguments().getString("argument_payment_url"));
        assertEquals(server.url() + "/payment/v1/orders/page", url.buildUpon().clearQuery().toString());
        assertEquals("client-1 gems_60", url.getQueryParameter("client_id") + " " + url.getQueryParameter("item_id"));
    }

    /**
     * Each bean must read back from a Parcel with the same toString as the original.
     */
    @Test
    public void beansSurviveAParcel() {
        Item item = new Item();
        item.id = "gems_60";
        item.price = new BigDecimal("6.00");
        Order order = new Order();
        order.id = "o1";
        order.state = Order.State.PAID;
        ITapPayment.Error error = new ITapPayment.Error(ITapPayment.Error.Code.ORDER_PAID, "paid");
        assertEquals(item.toString(), roundTrip(item, Item.CREATOR).toString());
        assertEquals(order.toString(), roundTrip(order, Order.CREATOR).toString());
        assertEquals(error.toString(), roundTrip(error, ITapPayment.Error.CREATOR).toString());
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without it, createFromParcel would read from the end of what was
        // just written.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }
}
