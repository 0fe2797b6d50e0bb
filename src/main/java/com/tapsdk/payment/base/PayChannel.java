/*
 * Holds the channel type strings that each pay task returns from getPayChannelType. The annotation
 * itself is kept only in source.
 */
package com.tapsdk.payment.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PayChannel {
	String WECHAT_PAY = "WX_APP_PAY";
	String WECHAT_NATIVE_PAY = "WX_NATIVE_PAY";
	String ALIPAY = "ALI_APP_PAY";
}
