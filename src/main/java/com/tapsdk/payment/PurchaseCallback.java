package com.tapsdk.payment;

public interface PurchaseCallback {
	/**
	 * @param resultCode 0 success, 1 error, 2 user cancel
	 */
	void onPurchaseUpdated(int resultCode, String errRemark);
}
