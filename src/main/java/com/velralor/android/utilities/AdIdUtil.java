/*
 * Wraps the blocking advertising-ID lookup in a cold RxJava Observable, so the caller chooses the
 * thread. Each subscription runs the lookup once and emits either the id followed by completion,
 * or the error.
 */
package com.velralor.android.utilities;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import rx.Observable;
import rx.Subscriber;

public class AdIdUtil {

    public static Observable<String> getAdId(Context context) {
        return Observable.create(new AdIdOnSubscribe(context));

    }

    public static final class AdIdOnSubscribe implements Observable.OnSubscribe<String> {

        private Context context;

        public AdIdOnSubscribe(Context context) {
            this.context = context;
        }

        @Override
        public void call(Subscriber<? super String> subscriber) {
            try {
                // getAdvertisingIdInfo blocks and may not run on the main thread, so subscribers
                // should subscribeOn a background scheduler, as AnalyticsUtil does.
                String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                // If the subscriber has already left, a late result or error is dropped instead of
                // delivered.
                if(!subscriber.isUnsubscribed()) {
                    subscriber.onNext(id);
                    subscriber.onCompleted();
                }
            } catch (Exception e) {
                if(!subscriber.isUnsubscribed()) {
                    subscriber.onError(e);
                }
            }
        }
    }
}
