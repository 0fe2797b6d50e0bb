package com.taptap.payment.api;

import android.app.Application;
import android.content.Context;

import com.taptap.payment.shell.TapPayment;

/*
Unity 接入方法:

Tap Payment 单独使用时，在 AndroidManifest.xml 中添加在 application 节点下添加 android:name="com.taptap.payment.api.UnityApplication"

<application
.....
        android:name="com.taptap.payment.api.UnityApplication"
        >
</application>

*/

public class UnityApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        TapPayment.init(base);
    }

}
