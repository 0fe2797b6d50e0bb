/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, handing on to RxJava 1.
 */
package com.tds.common.reactor.functions;

public interface Action1<T> {
    void call(T t);
}
