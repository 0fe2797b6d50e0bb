/*
 * Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk.app): the served SDK talks to Alipay's
 * gateways on the internet, which these machines must not contact. It keeps the environment
 * (online or sandbox) that PayTask then records.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {ONLINE, SANDBOX}

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum envEnum) {
        env = envEnum;
    }

    public static EnvEnum getEnv() {
        return env;
    }
}
