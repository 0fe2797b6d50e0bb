/*
 * Holds one process-wide WeChat API object. getInstance lazily creates the singleton, and
 * initWXApi must run first to create the IWXAPI for an app id and register it. getWxApi returns
 * null until initWXApi has created it. isWXPayEnable checks whether the WeChat OpenSDK factory
 * class can be loaded.
 */
package com.tapsdk.payment.utils;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WXApiHelper {

    public String wxAppId;

    private IWXAPI wxApi;
    private static volatile WXApiHelper sInstance;

    private WXApiHelper(){

    }

    public static WXApiHelper getInstance(){
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads, and the inner check stops two racing callers from both constructing one.
        if (sInstance == null){
            synchronized (WXApiHelper.class){
                if (sInstance == null){
                    sInstance = new WXApiHelper();
                }
            }
        }
        return sInstance;
    }

    public void initWXApi(Context context,String appId) {
        try {
            wxAppId = appId;
            wxApi = WXAPIFactory.createWXAPI(context, appId);
            wxApi.registerApp(appId);
        } catch (Throwable e) {
            TapPaymentLogger.w(String.format("createWXApi error: %s", e));
        }
    }

    public IWXAPI getWxApi(){
        return wxApi;
    }

    public boolean isWXPayEnable() {
        try {
            return Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory") != null;
        } catch (Throwable throwable) {
            TapPaymentLogger.w("");
        }
        return false;
    }
}
