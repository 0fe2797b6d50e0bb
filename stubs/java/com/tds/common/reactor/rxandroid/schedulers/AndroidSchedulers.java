/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, handing on to RxJava 1.
 */
package com.tds.common.reactor.rxandroid.schedulers;

import android.os.Handler;
import android.os.Looper;

import com.tds.common.reactor.Scheduler;

/** Runs work on the main Looper. */
public class AndroidSchedulers {
    private static Scheduler mainThread;

    public static synchronized Scheduler mainThread() {
        if (mainThread == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            mainThread = new Scheduler(rx.schedulers.Schedulers.from(handler::post));
        }
        return mainThread;
    }
}
