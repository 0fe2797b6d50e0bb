/*
 * Lists the order states. Each state pairs an integer code from 2 to 10 with a Chinese display
 * message, and both are read through getCode and getMessage.
 */
package com.tapsdk.payment.base;

public enum OrderStatus {

	/*待支付*/
	ORDER_PENDING(2, "订单支付中"),
	/*已支付*/
	ORDER_PAID(3, "订单已支付"),
	/*已到账*/
	ORDER_CHARGED(4, "订单已到账"),
	/*已过期*/
	ORDER_OVERDUE(5, "订单已过期"),
	/*支付失败*/
	ORDER_FAILED(6, "支付失败"),
	/*退款成功*/
	ORDER_REFUNDED(7, "订单已退款"),
	/*订单无效*/
	ORDER_INVALIDATED(8, "无效订单"),
	/*商品未配置*/
	ORDER_UNCONFIGURED(9, "参数未配置"),
	/*已取消*/
	ORDER_CANCELLED(10, "订单已取消");

	int code;
	String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	OrderStatus(int code, String message) {
		this.message = message;
		this.code = code;
	}
}
