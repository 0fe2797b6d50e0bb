/*
 * Builds the order requests of the pay flow as Observables: createCNOrder posts a JSON body, and
 * queryOrderInfo sends a GET with client_id and order_id. Each reply is cut down to its "data"
 * object by data() and then turned into a bean. Every request goes through the Skynet client
 * registered under SERVICE_NAME, which TapPayment and ChannelModel also use.
 */
package com.tapsdk.payment.model;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.entities.OrderInfo;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

public class OrderModel {
	/**
	 * Name under which Skynet hands out the payment API client; ChannelModel and TapPayment look
	 * up the same name.
	 */
	public static final String SERVICE_NAME = "TapPaymentSDK";

	public static Observable<CreateOrderResult> createCNOrder(TapConfig tapConfig, BillingFlowParams billingFlowParams, String payChannel) {
		TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient(SERVICE_NAME);
		JSONObject body = new JSONObject();
		// Keys are literals and the values are strings or an int, so put's JSONException is not
		// expected; a null value just leaves its key out of the body.
		try {
			body.put("client_id", tapConfig.clientId);
			body.put("item_id", billingFlowParams.itemId);
			body.put("quantity", billingFlowParams.quantity);
			body.put("extra", billingFlowParams.extra);
			body.put("user_id", billingFlowParams.userId);
			body.put("channel", payChannel);
		} catch (JSONException ignore) {
		}
		// Empty query and header maps; everything goes in the JSON body.
		return tdsApiClient.postAsync("/payment/v1/order/create", new HashMap<String, String>(), new HashMap<String, String>(), body)
				.map(new Func1<String, CreateOrderResult>() {
					@Override
					public CreateOrderResult call(String reply) {
						return new CreateOrderResult(data(reply));
					}
				});
	}

	public static Observable<OrderInfo> queryOrderInfo(TapConfig tapConfig, String orderId) {
		TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient(SERVICE_NAME);
		Map<String, String> query = new HashMap<>();
		query.put("client_id", tapConfig.clientId);
		query.put("order_id", orderId);
		return tdsApiClient.getAsync("/payment/v1/order/detail", query, new HashMap<String, String>())
				.map(new Func1<String, OrderInfo>() {
					@Override
					public OrderInfo call(String reply) {
						return new OrderInfo(data(reply));
					}
				});
	}

	/**
	 * The "data" object of a {"success": true, "data": {...}} reply.
	 */
	public static JSONObject data(String reply) {
		// Bad JSON or a missing "data" object becomes a RuntimeException; inside an Rx map this
		// arrives as the Observable's error.
		try {
			return new JSONObject(reply).getJSONObject("data");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
