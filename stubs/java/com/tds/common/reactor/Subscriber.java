/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, handing on to RxJava 1.
 */
package com.tds.common.reactor;

public class Subscriber<T> {
    private final rx.Subscriber<? super T> delegate;

    Subscriber(rx.Subscriber<? super T> delegate) {
        this.delegate = delegate;
    }

    public void onNext(T t) {
        delegate.onNext(t);
    }

    public void onCompleted() {
        delegate.onCompleted();
    }

    public void onError(Throwable e) {
        delegate.onError(e);
    }
}
