/*
 * Handles WeChat QR-code payment by showing AppPayQrCodeDialogFragment with the order's payUrl and
 * orderId. Until a result action is broadcast, the receiver registered by the base class stays in
 * place.
 */
package com.tapsdk.payment.impl.wechat;

import android.app.Activity;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.base.AbsAppPayTask;
import com.tapsdk.payment.base.PayChannel;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.ui.app.AppPayQrCodeDialogFragment;

public class WechatQrCodePayTaskImpl extends AbsAppPayTask {

	public WechatQrCodePayTaskImpl(Activity activity) {
		super(activity);
	}

	@Override
	public void startPay(CreateOrderResult createOrderResult, PurchaseCallback purchaseCallback) {
		super.startPay(createOrderResult, purchaseCallback);
		// A fresh fragment is created for each call. It is shown through the platform
		// FragmentManager of the stored activity.
		AppPayQrCodeDialogFragment dialogFragment =
				AppPayQrCodeDialogFragment.newInstance(createOrderResult.payUrl, createOrderResult.orderId);
		if (!dialogFragment.isAdded()) {
			dialogFragment.show(activity.getFragmentManager(), "AppPayQrCodeDialogFragment");
		}
	}

	@Override
	public String getPayChannelType() {
		return PayChannel.WECHAT_NATIVE_PAY;
	}
}
