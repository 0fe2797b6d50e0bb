/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, handing on to RxJava 1.
 */
package com.tds.common.reactor.schedulers;

import com.tds.common.reactor.Scheduler;

public class Schedulers {
    private static final Scheduler IO = new Scheduler(rx.schedulers.Schedulers.io());

    public static Scheduler io() {
        return IO;
    }
}
