/*
 * Probes whether the Alipay SDK is on the classpath and switches its environment, catching any
 * Throwable so that a missing SDK only logs a warning.
 */
package com.tapsdk.payment.utils;

import com.alipay.sdk.app.EnvUtils;

public final class AliPayApiHelper {

    private AliPayApiHelper(){
    }

    /**
     * 判断是否使用集成支付宝 SDK
     *
     */
    public static boolean isAlipayEnable() {
        try {
            // Class.forName throws when PayTask is absent, and the catch turns that into false.
            return Class.forName("com.alipay.sdk.app.PayTask") != null;
        } catch (Throwable e) {
            TapPaymentLogger.w(String.format("check alipay env error: %s", e));
        }
        return false;
    }

    public static void setEnv(boolean debug){
        try {
            EnvUtils.setEnv(debug? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
        }catch (Throwable throwable){
            TapPaymentLogger.w("Alipay setEnv error: "+throwable);
        }
    }
}
