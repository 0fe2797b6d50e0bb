/*
 * Fetches the pay channels for one item as an Observable. The GET carries client_id from the
 * common TapConfig and item_id. The reply's "data" object, taken out by OrderModel.data, becomes a
 * ChannelData.
 */
package com.tapsdk.payment.model;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.ChannelData;
import com.tds.common.TapCommon;
import com.tds.common.net.Skynet;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

public class ChannelModel {

	public static Observable<ChannelData> getPayChannels(BillingFlowParams billingFlowParams) {
		// A TapConfig that has not been set makes this line throw before any request is made.
		Map<String, String> query = new HashMap<>();
		query.put("client_id", TapCommon.getTapConfig().clientId);
		query.put("item_id", billingFlowParams.itemId);
		return Skynet.getInstance().getTdsApiClient(OrderModel.SERVICE_NAME)
				.getAsync("/payment/v1/channels", query, new HashMap<String, String>())
				.map(new Func1<String, ChannelData>() {
					@Override
					public ChannelData call(String reply) {
						// A reply without a "data" object throws here, and the exception becomes
						// the Observable's error.
						return new ChannelData(OrderModel.data(reply));
					}
				});
	}
}
