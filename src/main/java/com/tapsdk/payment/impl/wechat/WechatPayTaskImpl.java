/*
 * Pays through the WeChat app. It parses the payUrl JSON into a PayReq and creates the shared
 * WeChat API on first use with the order's app id. It then checks that the app is installed and
 * sends the request. The outcome returns later through WXPayEntryActivity's broadcasts to the base
 * class receiver. Each early failure is reported as code 1, which also cancels the task.
 */
package com.tapsdk.payment.impl.wechat;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.base.AbsAppPayTask;
import com.tapsdk.payment.base.PayChannel;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tapsdk.payment.utils.WXApiHelper;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatPayTaskImpl extends AbsAppPayTask {

	public WechatPayTaskImpl(Activity activity) {
		super(activity);
	}

	@Override
	public void startPay(CreateOrderResult createOrderResult, PurchaseCallback purchaseCallback) {
		super.startPay(createOrderResult, purchaseCallback);
		if (activity == null) {
			sendResult(1, "activity is null");
			return;
		}
		PayReq request = parseOrderInfoStr(createOrderResult.payUrl);
		// If payUrl is not valid JSON, parseOrderInfoStr returns a PayReq with no fields set.
		// appId is then null, so the payment stops here.
		if (TextUtils.isEmpty(request.appId)) {
			sendResult(1, "Wechat Pay AppID is empty");
			return;
		}
		// The API is created only when none exists yet. Later orders reuse the instance built with
		// the first app id.
		if (WXApiHelper.getInstance().getWxApi() == null) {
			WXApiHelper.getInstance().initWXApi(activity, request.appId);
		}

		try {
			IWXAPI wxApi = WXApiHelper.getInstance().getWxApi();
			if (wxApi != null) {
				if (!wxApi.isWXAppInstalled()) {
					sendResult(1, "WeChat app not installed");
					return;
				}

				// A true return only means the request was handed to WeChat. The payment result
				// arrives later as a broadcast.
				if (!wxApi.sendReq(request)) {
					sendResult(1, "WeChat Pay send request return false");
				}
			} else {
				sendResult(1, "not initialized IWXApi instance");
			}
		} catch (Throwable e) {
			TapPaymentLogger.e("wxApi sendReq error: " + e);
			sendResult(1, e.toString());
		}
	}

	/**
	 * Field names map one to one from snake_case JSON keys. Absent keys become empty strings, and
	 * a parse error leaves every field unset.
	 */
	private PayReq parseOrderInfoStr(String orderInfoStr) {
		PayReq request = new PayReq();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(orderInfoStr);
			request.appId = jsonObject.optString("app_id");
			request.partnerId = jsonObject.optString("partner_id");
			request.prepayId = jsonObject.optString("prepay_id");
			request.packageValue = jsonObject.optString("package_value");
			request.nonceStr = jsonObject.optString("nonce_str");
			request.timeStamp = jsonObject.optString("timestamp");
			request.sign = jsonObject.optString("sign");
		} catch (JSONException e) {
			TapPaymentLogger.w("parseOrderInfoStr generate request error: " + e);
		}
		return request;
	}

	@Override
	public String getPayChannelType() {
		return PayChannel.WECHAT_PAY;
	}
}
