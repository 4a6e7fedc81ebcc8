/*
 * Hands each activity an RxCache that outlives recreation. save() writes the cache id into the
 * saved state, and register() finds the same cache by that id, so an activity restored with id 0
 * gets back cache 0 and its pending observables.
 */
package com.velralor.android.pipboy.rx;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;

public class RxCacheManager {
    private SparseArray<RxCache> caches = new SparseArray<>();
    private int guid = 0;

    public RxCache register(Activity activity, Bundle savedInstanceState) {
        RxCache cache = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("com.velralor.android.rx.RXCACHE.ID")) {
            cache = this.caches.get(savedInstanceState.getInt("com.velralor.android.rx.RXCACHE.ID"));
        }
        // With no saved id, or with an id whose cache was already unregistered, a new cache is
        // made under the next id.
        if (cache == null) {
            cache = new RxCache(this.guid++);
            this.caches.put(cache.getId(), cache);
        }
        cache.setActivity(activity);
        return cache;
    }

    public void unregister(int id) {
        if (this.caches.get(id) != null) {
            this.caches.get(id).clearCache();
        }
        this.caches.remove(id);
    }

    public void save(RxCache rxCache, Bundle outState) {
        if (rxCache != null) {
            outState.putInt("com.velralor.android.rx.RXCACHE.ID", rxCache.getId());
        }
    }

    public void unregister(RxCache rxCache) {
        if (rxCache != null) {
            unregister(rxCache.getId());
        }
    }
}
