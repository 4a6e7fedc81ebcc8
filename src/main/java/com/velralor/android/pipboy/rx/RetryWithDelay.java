/*
 * Serves as the function passed to RxJava retryWhen: each upstream error becomes either a timer,
 * after which retryWhen resubscribes, or the final error passed downstream.
 */
package com.velralor.android.pipboy.rx;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {
    private final int maxRetries;
    private int retryCount;
    private final int retryDelayMillis;

    public RetryWithDelay(int maxRetries, int retryDelayMillis) {
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
        this.retryCount = 0;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> attempts) {
        return attempts.flatMap(throwable -> {
            // A negative maxRetries retries without limit
            if (!skipRetry(throwable) && (this.maxRetries < 0 || (this.retryCount = this.retryCount + 1) <= this.maxRetries)) {
                return Observable.timer(this.retryDelayMillis, TimeUnit.MILLISECONDS);
            }
            return Observable.error(throwable);
        });
    }

    protected boolean skipRetry(Throwable throwable) {
        return false;
    }
}
