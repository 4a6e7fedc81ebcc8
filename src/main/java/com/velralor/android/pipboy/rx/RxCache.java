/*
 * Keeps in-flight observables for one screen alive across activity recreation. cache() wraps an
 * observable so its results replay, stores it with the ResumeSubscriber that consumes it, and
 * subscribes it to the current activity. pause() drops every subscription and the activity, and
 * resume() subscribes each stored observable again to the new activity. Each stored entry removes
 * itself once its observable terminates.
 */
package com.velralor.android.pipboy.rx;

import android.app.Activity;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class RxCache {
    private WeakReference<Activity> activityRef;
    private CompositeSubscription compositeSub;
    private SparseArray<Pair<Observable<?>, ResumeSubscriber>> cachedObservables;
    private Map<String, Observable<?>> cachedObsMap;
    /**
     * Next key handed out by cache(), so each stored observable gets its own slot.
     */
    private int guid;
    private int id;

    RxCache(int id) {
        this.guid = 0;
        this.cachedObservables = new SparseArray<>();
        this.cachedObsMap = new HashMap<>();
        this.id = id;
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        if (this.compositeSub == null) {
            this.compositeSub = new CompositeSubscription();
        }
    }

    /**
     * Re-attaches every observable still stored, through its own ResumeSubscriber, to the new
     * activity. A copy is walked, since one that already ended removes itself while replayed.
     */
    public void resume(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        if (this.compositeSub == null) {
            this.compositeSub = new CompositeSubscription();
        }
        if (activity == null) {
            throw new IllegalStateException("Invalid RxCache, no activity attached");
        }
        SparseArray<Pair<Observable<?>, ResumeSubscriber>> cached = this.cachedObservables.clone();
        for (int i = 0; i < cached.size(); i++) {
            Pair<Observable<?>, ResumeSubscriber> item = cached.get(cached.keyAt(i));
            if (item.first != null) {
                this.compositeSub.add(item.second.resumeSubscribe(activity, item.first));
            }
        }
    }

    public void pause() {
        this.activityRef.clear();
        if (this.compositeSub != null) {
            this.compositeSub.unsubscribe();
        }
        // Set to null so that a later setActivity or resume builds a fresh holder, since an
        // unsubscribed CompositeSubscription cancels anything added to it.
        this.compositeSub = null;
    }

    public int getId() {
        return this.id;
    }

    public <T> void cache(Observable<T> obs, ResumeSubscriber subscriber) {
        // After pause() the reference is cleared, so nothing is stored or subscribed until an
        // activity is set again.
        Activity ctx = this.activityRef.get();
        if (ctx != null) {
            int obsId = this.guid;
            this.guid++;
            // cache() lets the results replay to the subscriber attached on resume, and finallyDo
            // removes the entry by its id once the stream ends.
            Observable<T> nObs = obs.cache().finallyDo(() -> this.cachedObservables.remove(obsId));
            this.cachedObservables.put(obsId, new Pair<>(nObs, subscriber));
            this.compositeSub.add(subscriber.resumeSubscribe(ctx, nObs));
        }
    }

    public void clearCache() {
        this.cachedObsMap.clear();
        this.cachedObservables.clear();
        this.cachedObservables = null;
        this.cachedObsMap = null;
    }

    public interface ResumeSubscriber {
        Subscription resumeSubscribe(Activity activity, Observable<?> observable);
    }
}
