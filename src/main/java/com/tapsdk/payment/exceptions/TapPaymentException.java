/*
 * Wraps a throwable and copies its message into the public message field.
 */
package com.tapsdk.payment.exceptions;

public class TapPaymentException extends Exception {
	public String message;

	public TapPaymentException(Throwable throwable) {
		super(throwable);
		message = throwable.getMessage();
	}
}
