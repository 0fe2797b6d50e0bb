/*
 * Parses the "channels" JSON array into ChannelBean entries, one for each array slot, in order.
 */
package com.tapsdk.payment.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelData {
	public List<ChannelBean> channel;

	public ChannelData(JSONObject jsonObject) {
		JSONArray jsonArray = jsonObject.optJSONArray("channels");
		channel = new ArrayList<>();
		// The list is created before this check, so a missing array gives an empty list rather
		// than null.
		if (jsonArray == null) return;
		for (int i = 0; i < jsonArray.length(); i++) {
			// A slot that is not a JSON object still adds a bean whose strings stay null and whose
			// folded flag stays false.
			JSONObject childJsonObject = jsonArray.optJSONObject(i);
			ChannelBean channelBean = new ChannelBean();
			if (childJsonObject != null) {
				channelBean.text = childJsonObject.optString("text");
				// The value is uppercased, so "ali_app_pay" becomes "ALI_APP_PAY" and matches the
				// PayChannel constants.
				channelBean.type = childJsonObject.optString("type").toUpperCase();
				channelBean.folded = childJsonObject.optBoolean("folder");
				channelBean.tag = childJsonObject.optString("tag");
			}
			channel.add(channelBean);
		}
	}


	public static class ChannelBean {
		public String text;
		/**
		 * 支付方式
		 * `WX_APP_PAY`  微信（App) 支付
		 * `ALI_APP_PAY` 支付宝（App) 支付
		 * `WX_NATIVE_PAY` 微信二维码支付
		 */
		public String type;
		public boolean folded;
		/**
		 * 标签备注
		 */
		public String tag;
	}
}
