/*
 * Plain holder for one purchase request: item, quantity, extra text and user.
 */
package com.tapsdk.payment.entities;

public class BillingFlowParams {
	public String itemId;
	public int quantity;
	public String extra;
	public String userId;
}
