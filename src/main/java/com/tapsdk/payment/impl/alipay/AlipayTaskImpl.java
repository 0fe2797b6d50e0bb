/*
 * Runs an Alipay payment by starting AlipayTaskActivity with the order's payUrl and tester flag.
 * The outcome comes back through the local broadcasts that the base class receiver listens for.
 */
package com.tapsdk.payment.impl.alipay;

import android.app.Activity;
import android.content.Intent;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.base.AbsAppPayTask;
import com.tapsdk.payment.base.PayChannel;
import com.tapsdk.payment.entities.CreateOrderResult;

public class AlipayTaskImpl extends AbsAppPayTask {
	public AlipayTaskImpl(Activity activity) {
		super(activity);
	}

	@Override
	public void startPay(CreateOrderResult createOrderResult, PurchaseCallback purchaseCallback) {
		super.startPay(createOrderResult, purchaseCallback);
		// The activity is null once the task has been cancelled or has already delivered a result.
		// That case reports code 1 and launches nothing.
		if (activity == null) {
			sendResult(1, "activity is null");
			return;
		}
		Intent intent = new Intent(activity, AlipayTaskActivity.class);
		intent.putExtra(EXTRA_APP_PAY_ORDER_INFO, createOrderResult.payUrl);
		intent.putExtra(EXTRA_APP_PAY_USER_IS_TESTER, createOrderResult.isTester);
		activity.startActivity(intent);
	}

	@Override
	public String getPayChannelType() {
		return PayChannel.ALIPAY;
	}
}
