/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): the served SDK pays through Alipay's
 * gateways on the internet, which these machines must not contact. payV2 records the order string
 * and the environment (EnvUtils) it was given and answers as a billing stand-in: unpaid
 * (resultStatus 4000 and a memo). Its test hook: only test code sets {@link #answer} to another
 * Alipay result status (9000 paid, 6001 cancelled by the user, ...).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Test hook: the resultStatus payV2 answers with; only test code changes it. */
    public static volatile String answer = "4000";
    public static volatile String lastOrderInfo;
    public static volatile EnvUtils.EnvEnum lastEnv;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        lastOrderInfo = orderInfo;
        lastEnv = EnvUtils.getEnv();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answer);
        result.put("memo", "9000".equals(answer) ? "" : "6001".equals(answer) ? "user cancelled"
                : "unpaid: the Alipay stand-in takes no payment");
        return result;
    }
}
