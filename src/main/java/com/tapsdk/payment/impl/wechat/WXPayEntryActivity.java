/*
 * The WeChat SDK delivers its payment response to this activity. handleIntent dispatches the
 * response to onResp, which maps errCode to a success, cancel or error local broadcast for
 * AbsAppPayTask and then closes without animation. The API comes from the shared WXApiHelper that
 * WechatPayTaskImpl initialises. onNewIntent covers an instance that is already running. While the
 * activity is alive, a system broadcast receiver registers the app id with the API again whenever
 * that refresh action arrives.
 */
package com.tapsdk.payment.impl.wechat;

import static com.tapsdk.payment.base.IPayTask.ACTION_APP_PAY_CANCEL;
import static com.tapsdk.payment.base.IPayTask.ACTION_APP_PAY_ERROR;
import static com.tapsdk.payment.base.IPayTask.ACTION_APP_PAY_SUCCESS;
import static com.tapsdk.payment.base.IPayTask.EXTRA_APP_PAY_ERROR_MSG;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tapsdk.payment.utils.WXApiHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI wxApi;
	private BroadcastReceiver wxBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// When the helper has no API instance, handleIntent is skipped and onResp does not run
			// for this intent.
			wxApi = WXApiHelper.getInstance().getWxApi();
			if (wxApi != null) {
				wxApi.handleIntent(getIntent(), this);
			}
		} catch (Exception e) {
			TapPaymentLogger.e("wxApi handleIntent exception: " + e);
		}

		wxBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					if (wxApi != null) {
						wxApi.registerApp(WXApiHelper.getInstance().wxAppId);
					}
				} catch (Exception e) {
					TapPaymentLogger.e("onReceive WeChat refresh wxapp action and registerApp error: " + e);
				}
			}
		};
		// This uses a context-wide receiver, not LocalBroadcastManager, because the action comes
		// from outside this app. It is unregistered in onDestroy.
		registerReceiver(wxBroadcastReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return the newest response intent.
		setIntent(intent);
		if (wxApi != null) {
			wxApi.handleIntent(intent, this);
		}
	}

	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
		if (baseResp != null) {
			TapPaymentLogger.d("wechat pay onResp type: " + baseResp.getType() + ", errCode: " + baseResp.errCode);
			switch (baseResp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					sendResult(ACTION_APP_PAY_SUCCESS, baseResp.errStr);
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					sendResult(ACTION_APP_PAY_CANCEL, baseResp.errStr);
					break;
				default:
					sendResult(ACTION_APP_PAY_ERROR, baseResp.errStr);
			}
		} else {
			TapPaymentLogger.e("wechat pay onResp null result.");
		}
		// The close animation is suppressed. finish also runs for a null response, so the activity
		// does not stay open.
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Unlike the Alipay activity's sendResult, this one does not finish; onResp finishes after
	 * calling it.
	 */
	private void sendResult(String action, String errRemark) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra(EXTRA_APP_PAY_ERROR_MSG, errRemark);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		if (wxBroadcastReceiver != null) {
			unregisterReceiver(wxBroadcastReceiver);
		}
		super.onDestroy();
	}
}
