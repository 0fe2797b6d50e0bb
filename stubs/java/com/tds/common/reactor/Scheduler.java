/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, handing on to RxJava 1.
 */
package com.tds.common.reactor;

public class Scheduler {
    final rx.Scheduler scheduler;

    public Scheduler(rx.Scheduler scheduler) {
        this.scheduler = scheduler;
    }
}
