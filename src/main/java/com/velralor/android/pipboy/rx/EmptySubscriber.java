package com.velralor.android.pipboy.rx;

import rx.Subscriber;

/**
 * For fire-and-forget calls: ignores every value and swallows the error.
 */
public class EmptySubscriber<T> extends Subscriber<T> {

    public static <T> Subscriber<T> emptySubscriber() {
        return new EmptySubscriber<>();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
