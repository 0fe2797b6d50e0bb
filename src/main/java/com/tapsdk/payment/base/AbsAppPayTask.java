/*
 * Turns payment results that arrive as local broadcasts into PurchaseCallback calls. The
 * constructor registers the receiver, startPay stores the callback, and each broadcast becomes a
 * result code (0 success, 1 error, 2 cancel). Subclasses call super.startPay first, then start the
 * real payment or report early failures through sendResult. Any result ends in cancel, which
 * unregisters the receiver and clears every field, so one instance serves one payment.
 */
package com.tapsdk.payment.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.entities.CreateOrderResult;

public abstract class AbsAppPayTask implements IPayTask {
	protected PurchaseCallback purchaseCallback;

	protected Activity activity;
	private BroadcastReceiver paymentResultReceiver;

	/**
	 * The receiver is registered here rather than in startPay. A matching broadcast that arrives
	 * before startPay finds no callback, but it still runs cancel and unregisters the receiver.
	 */
	public AbsAppPayTask(final Activity activity) {
		this.activity = activity;
		this.paymentResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					// result codes: 0 success, 1 error, 2 user cancel
					switch (intent.getAction()) {
						case ACTION_APP_PAY_SUCCESS:
							sendResult(0, "");
							break;
						case ACTION_APP_PAY_CANCEL:
							sendResult(2, "user cancel");
							break;
						// Handles ACTION_APP_PAY_ERROR. The message is whatever the sender put in
						// the error extra, and it can be null.
						default:
							String errMsg = intent.getStringExtra(EXTRA_APP_PAY_ERROR_MSG);
							sendResult(1, errMsg);
							break;
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_APP_PAY_SUCCESS);
		filter.addAction(ACTION_APP_PAY_CANCEL);
		filter.addAction(ACTION_APP_PAY_ERROR);
		LocalBroadcastManager.getInstance(activity).registerReceiver(paymentResultReceiver, filter);
	}

	@Override
	public void startPay(CreateOrderResult createOrderResult, PurchaseCallback purchaseCallback) {
		this.purchaseCallback = purchaseCallback;
	}

	/**
	 * This is a one-shot call. The cancel at its end nulls the callback and receiver, so a second
	 * result from the same task reaches no one.
	 */
	protected void sendResult(int resultCode, String errRemark) {
		if (purchaseCallback != null) {
			purchaseCallback.onPurchaseUpdated(resultCode, errRemark);
		}
		cancel();
	}

	/**
	 * A second call finds the fields already null and skips unregistering. A task that has been
	 * cancelled keeps a null activity, so a later startPay on it fails with code 1.
	 */
	public void cancel() {
		if (activity != null && paymentResultReceiver != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(paymentResultReceiver);
		}
		activity = null;
		paymentResultReceiver = null;
		purchaseCallback = null;
	}
}
