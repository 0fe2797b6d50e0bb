/*
 * AlipayTaskImpl starts this activity to run an Alipay payment. It reads the order string and
 * tester flag from the intent, then runs the blocking payV2 call on an IO thread. The result map
 * is mapped to one of the three result actions and sent as a local broadcast, which the receiver
 * in AbsAppPayTask turns into a callback. Every exit path goes through sendResult, which
 * broadcasts and then finishes this activity.
 */
package com.tapsdk.payment.impl.alipay;

import static com.tapsdk.payment.base.IPayTask.ACTION_APP_PAY_CANCEL;
import static com.tapsdk.payment.base.IPayTask.ACTION_APP_PAY_ERROR;
import static com.tapsdk.payment.base.IPayTask.ACTION_APP_PAY_SUCCESS;
import static com.tapsdk.payment.base.IPayTask.EXTRA_APP_PAY_ERROR_MSG;
import static com.tapsdk.payment.base.IPayTask.EXTRA_APP_PAY_ORDER_INFO;
import static com.tapsdk.payment.base.IPayTask.EXTRA_APP_PAY_USER_IS_TESTER;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alipay.sdk.app.PayTask;
import com.tapsdk.payment.utils.AliPayApiHelper;
import com.tapsdk.payment.utils.TapPaymentLogger;

import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AlipayTaskActivity extends Activity {
	private Subscription subscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			sendResult(ACTION_APP_PAY_ERROR, "made an exception while start Alipay, payment params is null");
			return;
		}
		String orderInfoStr = intent.getStringExtra(EXTRA_APP_PAY_ORDER_INFO);
		// The environment is chosen from the tester flag, which defaults to false when absent.
		// This happens before the pay call starts.
		AliPayApiHelper.setEnv(intent.getBooleanExtra(EXTRA_APP_PAY_USER_IS_TESTER, false));
		alipay(orderInfoStr);
	}

	private void alipay(final String orderInfoStr) {
		// An order string that is null or empty is reported as an error right away, and the SDK is
		// never called.
		if (TextUtils.isEmpty(orderInfoStr)) {
			sendResult(ACTION_APP_PAY_ERROR, "made an exception while start Alipay, orderInfoStr is null");
			return;
		}
		try {
			final PayTask alipayTask = new PayTask(this);
			// payV2 blocks, so it runs on Schedulers.io(). The result is observed on the main
			// thread because sendResult calls finish. The subscription is kept so onDestroy can
			// drop a result that arrives after the activity is gone.
			subscription = Observable
					.create(new Observable.OnSubscribe<Map<String, String>>() {
						@Override
						public void call(Subscriber<? super Map<String, String>> subscriber) {
							subscriber.onNext(alipayTask.payV2(orderInfoStr, true));
							subscriber.onCompleted();
						}
					})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Map<String, String>>() {
						@Override
						public void call(Map<String, String> resultMap) {
							if (resultMap != null) {
								parsePaymentResult(resultMap);
							} else {
								sendResult(ACTION_APP_PAY_ERROR, "Alipay result error, resultMap is null");
							}
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							String msg = "alipay V2 catch an error: " + throwable;
							TapPaymentLogger.e(msg);
							sendResult(ACTION_APP_PAY_ERROR, msg);
						}
					});
		} catch (Throwable throwable) {
			String errorMsg = "start Alipay catch an error: " + throwable;
			TapPaymentLogger.e(errorMsg);
			sendResult(ACTION_APP_PAY_ERROR, errorMsg);
		}
	}

	private void parsePaymentResult(Map<String, String> resultMsgMap) {
		if (resultMsgMap == null) return;

		String action = ACTION_APP_PAY_ERROR;
		String msg;
		try {
			// The memo is used as the message, and the status code is the fallback. For example,
			// {resultStatus=6001, memo=""} becomes a cancel broadcast with the message "6001".
			String resultStatus = resultMsgMap.get("resultStatus");
			msg = resultMsgMap.get("memo");
			if (TextUtils.isEmpty(msg)) {
				msg = resultStatus;
			}
			// Only 9000 leads to success and only 6001 leads to cancel. Any other status,
			// including a missing one, stays at the ACTION_APP_PAY_ERROR set above.
			if (TextUtils.equals("9000", resultStatus)) {
				//支付成功
				action = ACTION_APP_PAY_SUCCESS;
			} else if (TextUtils.equals("6001", resultStatus)) {
				//取消支付
				action = ACTION_APP_PAY_CANCEL;
			} else if (TextUtils.equals("6002", resultStatus)) {
				action = ACTION_APP_PAY_ERROR;
			}
		} catch (Exception e) {
			msg = "parse alipay result map error: " + e;
			TapPaymentLogger.e(msg);
		}
		sendResult(action, msg);
	}

	/**
	 * The message extra is attached for every action, but AbsAppPayTask reads it only for errors.
	 */
	private void sendResult(String action, String errRemark) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra(EXTRA_APP_PAY_ERROR_MSG, errRemark);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
	}
}
