/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, handing on to RxJava 1.
 */
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;

public class Observable<T> {
    private final rx.Observable<T> observable;

    private Observable(rx.Observable<T> observable) {
        this.observable = observable;
    }

    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    public static <T> Observable<T> create(final OnSubscribe<T> onSubscribe) {
        return new Observable<>(rx.Observable.unsafeCreate(s -> onSubscribe.call(new Subscriber<T>(s))));
    }

    public static <T> Observable<T> error(Throwable throwable) {
        return new Observable<>(rx.Observable.<T>error(throwable));
    }

    public <R> Observable<R> map(final Func1<? super T, ? extends R> func) {
        return new Observable<R>(observable.map(func::call));
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<>(observable.subscribeOn(scheduler.scheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(observable.observeOn(scheduler.scheduler));
    }

    public Subscription subscribe(final Action1<? super T> onNext, final Action1<Throwable> onError) {
        final rx.Subscription subscription = observable.subscribe(onNext::call, onError::call);
        return new Subscription() {
            @Override
            public void unsubscribe() {
                subscription.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                return subscription.isUnsubscribed();
            }
        };
    }
}
