package com.velralor.android.ui.checkout;

import android.app.Activity;

import com.velralor.android.pipboy.rx.RxCache;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Subscriber for CheckoutActivity's cached calls. Each time RxCache subscribes it, it is handed
 * the activity then resumed: results are delivered to that activity, through {@link #activity},
 * on the main thread, and dropped once it is finishing.
 */
abstract class ViewProtectedSubscriber<T> implements RxCache.ResumeSubscriber {

    /**
     * The activity the results are for: the one last handed in by RxCache.
     */
    CheckoutActivity activity;

    ViewProtectedSubscriber(CheckoutActivity activity) {
        this.activity = activity;
    }

    public abstract void onCompleted();

    public abstract void onError(Throwable throwable);

    public abstract void onNext(T t);

    @Override
    @SuppressWarnings("unchecked")
    public Subscription resumeSubscribe(Activity activity, Observable<?> observable) {
        this.activity = (CheckoutActivity) activity;
        return ((Observable<T>) observable).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<T>() {
            @Override
            public void onCompleted() {
                if (!ViewProtectedSubscriber.this.activity.isFinishing()) {
                    ViewProtectedSubscriber.this.onCompleted();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (!ViewProtectedSubscriber.this.activity.isFinishing()) {
                    ViewProtectedSubscriber.this.onError(throwable);
                }
            }

            @Override
            public void onNext(T t) {
                if (!ViewProtectedSubscriber.this.activity.isFinishing()) {
                    ViewProtectedSubscriber.this.onNext(t);
                }
            }
        });
    }
}
