/*
 * Implements the payment API as a process-wide singleton. requestPayFlow shows
 * AppPayDialogFragment and maps its result codes: 0 fetches the order again and calls onFinish, 2
 * calls onCancel, and any other code calls onError. The item, order and consume calls send HTTP
 * requests through the Skynet client named OrderModel.SERVICE_NAME and parse the JSON reply into
 * beans. deliver runs each request on an IO thread and gives the result to the callback on the
 * main thread. openUserOrderList builds a URL from TapConfig.serverUrl and opens it in a web
 * dialog.
 */
package com.taptap.payment.shell;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.model.OrderModel;
import com.tapsdk.payment.ui.app.AppPayDialogFragment;
import com.tapsdk.payment.ui.web.WebPayDialogFragment;
import com.taptap.payment.api.ITapPayment;
import com.taptap.payment.api.bean.Item;
import com.taptap.payment.api.bean.Order;
import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The payment API, started by {@link #init(Context)} (UnityApplication does it) and reached
 * through {@link #getInstance()}. Settings come from the common TapConfig.
 */
public class TapPayment implements ITapPayment {
    /**
     * Replaced by each init call; null until the first one.
     */
    private static volatile TapPayment instance;

    public static void init(Context context) {
        instance = new TapPayment();
    }

    /**
     * Returns null if init has not run.
     */
    public static ITapPayment getInstance() {
        return instance;
    }

    @Override
    public void requestPayFlow(@NonNull Activity activity, String userId, @NonNull String itemId, int quantity, String extra, PayCallback callback) {
        BillingFlowParams params = new BillingFlowParams();
        params.itemId = itemId;
        params.quantity = quantity;
        params.extra = extra;
        params.userId = userId;
        // Final so the result callback can read the order id from it.
        final AppPayDialogFragment dialog = AppPayDialogFragment.newInstance(params);
        dialog.setPurchaseCallback(new PurchaseCallback() {
            @Override
            public void onPurchaseUpdated(int resultCode, String errRemark) {
                // No order yet, for example when closing before picking a channel, gives "".
                final String orderId = dialog.getOrderId() == null ? "" : dialog.getOrderId();
                // With no callback the result is dropped; the screen is already dismissed.
                if (callback == null) {
                    return;
                }
                if (resultCode == 0) {
                    // On success the order is read back from the server, and its extra field is
                    // passed as extra.
                    queryOrder(orderId, new Callback<Order>() {
                        @Override
                        public void onFinish(Order order) {
                            callback.onFinish(order, order.extra);
                        }

                        @Override
                        public void onError(Error error) {
                            callback.onError(error, orderId);
                        }
                    });
                } else if (resultCode == 2) {
                    callback.onCancel(orderId);
                } else {
                    // Every code besides 0 and 2, such as 1, becomes UNKNOWN carrying errRemark.
                    callback.onError(new Error(Error.Code.UNKNOWN, errRemark), orderId);
                }
            }
        });
        dialog.show(activity.getFragmentManager(), AppPayDialogFragment.TAG);
    }

    @Override
    public void queryItems(String regionId, @NonNull String[] itemIds, Callback<Item[]> callback) {
        Map<String, String> query = clientQuery();
        // Ids are comma-joined: {"gems_60", "monthly_card"} becomes "gems_60,monthly_card".
        query.put("ids", TextUtils.join(",", itemIds));
        // region_id is sent only when given.
        if (regionId != null) {
            query.put("region_id", regionId);
        }
        deliver(client().getAsync("/payment/v1/items", query, new HashMap<String, String>())
                .map(new Func1<String, Item[]>() {
                    @Override
                    public Item[] call(String reply) {
                        try {
                            // Here "data" is an array, unlike the "data" object that
                            // OrderModel.data expects.
                            JSONArray list = new JSONObject(reply).getJSONArray("data");
                            Item[] items = new Item[list.length()];
                            for (int i = 0; i < items.length; i++) {
                                items[i] = parseItem(list.getJSONObject(i));
                            }
                            return items;
                        } catch (JSONException e) {
                            // Thrown inside map, this reaches deliver's error path, and since it
                            // is not a ServerException it is reported as NETWORK_ERROR.
                            throw new IllegalStateException(e);
                        }
                    }
                }), callback);
    }

    @Override
    public void queryOrder(@NonNull String orderId, Callback<Order> callback) {
        Map<String, String> query = clientQuery();
        query.put("order_id", orderId);
        deliver(client().getAsync("/payment/v1/order/detail", query, new HashMap<String, String>())
                .map(TapPayment::parseOrderReply), callback);
    }

    @Override
    public void consumeOrder(@NonNull String orderId, @NonNull String token, Callback<Order> callback) {
        // order_id and token go in the body; client_id goes in the query.
        JSONObject body = new JSONObject();
        try {
            body.put("order_id", orderId);
            body.put("token", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        deliver(client().postAsync("/payment/v1/order/consume", clientQuery(), new HashMap<String, String>(), body)
                .map(TapPayment::parseOrderReply), callback);
    }

    @Override
    public void openUserOrderList(@NonNull Activity activity, String itemId) {
        TapConfig config = TapCommon.getTapConfig();
        Map<String, String> query = clientQuery();
        if (itemId != null) {
            query.put("item_id", itemId);
        }
        // With itemId null the query carries only client_id, and none at all if TapConfig is not
        // set.
        String url = HttpUtil.buildUrl(config.serverUrl + "/payment/v1/orders/page", query);
        WebPayDialogFragment.newInstance(url, "").show(activity.getFragmentManager(), WebPayDialogFragment.TAG);
    }

    /**
     * Looked up under the same service name that OrderModel and ChannelModel use.
     */
    private static TdsApiClient client() {
        return Skynet.getInstance().getTdsApiClient(OrderModel.SERVICE_NAME);
    }

    private static Map<String, String> clientQuery() {
        Map<String, String> query = new HashMap<>();
        TapConfig config = TapCommon.getTapConfig();
        // Without a config the query simply lacks client_id.
        if (config != null) {
            query.put("client_id", config.clientId);
        }
        return query;
    }

    /** Hands the result to the callback on the main thread; server codes become Error codes. */
    private static <T> void deliver(Observable<T> observable, final Callback<T> callback) {
        // The request runs on an IO scheduler and both outcomes are observed on the main thread; a
        // null callback drops the result.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (callback != null) {
                        callback.onFinish(data);
                    }
                }, throwable -> {
                    if (callback != null) {
                        // A server-reported code is mapped through fromValue; any other failure,
                        // parse errors included, becomes NETWORK_ERROR.
                        Error.Code code = throwable instanceof ServerException
                                ? Error.Code.fromValue(((ServerException) throwable).code)
                                : Error.Code.NETWORK_ERROR;
                        callback.onError(new Error(code, throwable.getMessage()));
                    }
                });
    }

    private static Item parseItem(JSONObject json) {
        Item item = new Item();
        item.id = json.optString("id");
        item.type = json.optInt("type");
        item.name = json.optString("name");
        item.description = json.optString("description");
        // Price is read as text into BigDecimal, so "6.00" keeps its two decimals; a missing price
        // gives 0, and non-numeric text throws inside map.
        item.price = new BigDecimal(json.optString("price", "0"));
        item.currency = json.optString("currency");
        item.regionId = json.optString("region_id");
        item.languageId = json.optString("language_id");
        return item;
    }

    private static Order parseOrderReply(String reply) {
        // Needs a "data" object, as OrderModel.data does; otherwise the whole call ends in the
        // error path.
        JSONObject json = OrderModel.data(reply);
        Order order = new Order();
        order.id = json.optString("order_id");
        order.itemId = json.optString("item_id");
        order.price = new BigDecimal(json.optString("price", "0"));
        order.tax = new BigDecimal(json.optString("tax", "0"));
        order.fee = new BigDecimal(json.optString("fee", "0"));
        order.currency = json.optString("currency");
        order.quantity = json.optInt("quantity");
        order.extra = json.optString("extra");
        order.token = json.optString("token");
        // The numeric status is turned into an Order.State by fromValue.
        order.state = Order.State.fromValue(json.optInt("status"));
        order.channel = json.optString("channel");
        order.clientId = json.optString("client_id");
        order.userId = json.optString("user_id");
        order.regionId = json.optString("region_id");
        return order;
    }
}
