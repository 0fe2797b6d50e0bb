/*
 * Sets the contract each payment channel task meets. It also defines the intent extras and
 * broadcast actions that carry data between a task and the activity that runs its payment.
 */
package com.tapsdk.payment.base;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.entities.CreateOrderResult;

public interface IPayTask {
	String EXTRA_APP_PAY_ORDER_INFO = "extra_appPayOrderInfo";
	String EXTRA_APP_PAY_USER_IS_TESTER = "extra_appPayUserIsTester";
	String EXTRA_APP_PAY_ERROR_MSG = "extra_appPayErrorMessage";
	String ACTION_APP_PAY_SUCCESS = "action_appPaySuccess";
	String ACTION_APP_PAY_CANCEL = "action_appPayCancel";
	String ACTION_APP_PAY_ERROR = "action_appPayError";

	/**
	 * Implementations must call AbsAppPayTask.startPay first, so the callback is stored before any
	 * result is sent.
	 */
	void startPay(CreateOrderResult createOrderResult, PurchaseCallback purchaseCallback);

	String getPayChannelType();
}
