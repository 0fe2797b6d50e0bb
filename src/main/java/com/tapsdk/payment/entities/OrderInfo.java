/*
 * Reads one order from JSON using the opt* getters. Absent keys therefore give empty strings, a
 * status of -1 and an isTester of false instead of throwing.
 */
package com.tapsdk.payment.entities;

import org.json.JSONObject;

public class OrderInfo {
	public String goodsOpenId;
	public String orderId;
	public String orderChannel;
	public int status;
	public boolean isTester;
	public String extra;

	public OrderInfo(JSONObject jsonObject) {
		goodsOpenId = jsonObject.optString("goods_open_id");
		orderChannel = jsonObject.optString("channel");
		orderId = jsonObject.optString("order_id");
		status = jsonObject.optInt("status", -1);
		isTester = jsonObject.optBoolean("is_tester", false);
		extra = jsonObject.optString("extra");
	}
}
