/*
 * Reads a create-order reply; absent fields become optString's empty string, and is_tester
 * defaults to false.
 */
package com.tapsdk.payment.entities;

import org.json.JSONObject;

public class CreateOrderResult {
	public String orderId;
	public String payUrl;
	public boolean isTester;

	public CreateOrderResult(JSONObject jsonObject) {
		orderId = jsonObject.optString("order_id");
		payUrl = jsonObject.optString("pay_url");
		isTester = jsonObject.optBoolean("is_tester", false);
	}
}
