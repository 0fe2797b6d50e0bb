/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, handing on to RxJava 1.
 */
package com.tds.common.reactor;

public interface Subscription {
    void unsubscribe();

    boolean isUnsubscribed();
}
