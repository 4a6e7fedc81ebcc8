package com.velronor.metrics.bloodhound.memory;

import android.os.Debug;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.Log;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.logcat.LogcatMonitor;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Primary method {@link #verifyGC(Object) verifyGC} will register an object that would normally immediately be garbage collected, ie: normal object goes out of scope.
 * The idle handler calls {@link #verifyGarbageCollection()} to check these objects and make sure they are quickly garbage collected.
 * <br>
 * Watched objects are reported by their class name.
 */
public class ObjectLeakDetector {
    private static final String TAG = ObjectLeakDetector.class.getSimpleName();
    private static ObjectLeakDetector instance;

    /**
     * GC count last handled by the idle handler; verification runs only when LogcatMonitor reports
     * a higher count.
     */
    private long currentGCCount = 0;

    private final MessageQueue.IdleHandler processIdleHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            long gcCount = LogcatMonitor.getGcCount();
            // Returning true keeps the idle handler registered, and it stays true while any object
            // is still watched.
            boolean verifyComplete = true;

            // only process if something was garbage collected.
            if (currentGCCount < gcCount) {
                currentGCCount = gcCount;
                verifyGarbageCollection();
            }

            // unregister idler if no objects being watched
            if (watchList.size() == 0) {
                // Cleared before returning false so that the next verifyGC registers the handler
                // again.
                isIdlerRegistered.set(false);
                verifyComplete = false;
            }

            //return false so this idleHandler will be automatically removed and not called again unless re-added.
            return verifyComplete;
        }
    };

    /**
     * Snapshot of a watched object: the GC count and uptime when it was added, its class name, and
     * a weak reference so that watching does not keep it alive.
     */
    private static class WeakObjectReference implements Comparable<WeakObjectReference> {
        /**
         * Initialized before the constructor body runs, to the GC count current at the verifyGC
         * call.
         */
        public final long gcCount = LogcatMonitor.getGcCount();
        public final long timeAdded;
        public final String className;
        public final WeakReference<Object> weakReference;

        private WeakObjectReference(Object unreferencedObject) {
            // Only the class name is held strongly; holding the object itself would prevent its
            // collection.
            this.className = unreferencedObject.getClass().getName();
            this.weakReference = new WeakReference<Object>(unreferencedObject);
            this.timeAdded = SystemClock.uptimeMillis();
        }

        @Override
        public int hashCode() {
            int hash = super.hashCode();
            hash = hash * 31 + this.weakReference.hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof WeakObjectReference) {
                return this.compareTo((WeakObjectReference) o) == 0;
            }
            return false;
        }

        @Override
        public int compareTo(WeakObjectReference weakObjectReference) {
            int comparison;
            if (this.gcCount < weakObjectReference.gcCount) {
                comparison = -1;
            } else if (this.gcCount > weakObjectReference.gcCount) {
                comparison = 1;
            } else if (this.timeAdded < weakObjectReference.timeAdded) {
                comparison = -1;
            } else if (this.timeAdded > weakObjectReference.timeAdded) {
                comparison = 1;
            } else if (this.className.compareTo(weakObjectReference.className) != 0) {
                comparison = this.className.compareTo(weakObjectReference.className);
            } else if (this.weakReference.hashCode() < weakObjectReference.weakReference.hashCode()) {
                comparison = -1;
            } else if (this.weakReference.hashCode() > weakObjectReference.weakReference.hashCode()) {
                comparison = 1;
            } else {
                comparison = 0;
            }
            return comparison;
        }
    }

    private AtomicBoolean isIdlerRegistered = new AtomicBoolean(false);
    /**
     * Sorted concurrent set: verifyGC may add entries while the idle handler iterates and removes
     * them.
     */
    private ConcurrentSkipListSet<WeakObjectReference> watchList = new ConcurrentSkipListSet<WeakObjectReference>();

    private ObjectLeakDetector() {
    }

    /**
     * Until this is called, verifyGC does nothing.
     */
    public static void createInstance() {
        //start detector
        instance = new ObjectLeakDetector();
    }

    /**
     * Use to check for leaks in an object that should be garbage collected immediately.
     * <br>
     * Example: In a fragment it is found that an anonymous inner class will cause a leak.  Normally as the Fragment goes out of scope, references
     * to the Fragment are removed.  But because of this class the Fragment is still being referenced when it should be garbage collected.
     * Pass in the object by calling this method to check for a leak and report
     * <code><pre>
     * ...
     * private void setupCollectionsListener() {
     *     mCollectionQuery.setListener(new QueryCursor.Listener() {
     *         ...
     *     });
     * ...
     * @Override
     * public void onStop() {
     * 	ObjectLeakDetector.verifyGC(this);
     * 	... //Normal onStop here
     * }
     * </pre></code>
     *
     * @param unreferencedObject object expected to be garbage collected soon
     */
    public static void verifyGC(Object unreferencedObject) {
        //only enable when Logcat memory monitor is enabled
        if (instance != null && LogcatMonitor.isEnabled() && !Debug.isDebuggerConnected()) {
            final ObjectLeakDetector.WeakObjectReference weakObjectReference = new ObjectLeakDetector.WeakObjectReference(unreferencedObject);
            Log.d(TAG, "CheckForObjectLeak: adding GC check for object: " + weakObjectReference.className);
            instance.watchList.add(weakObjectReference);
            // This flag check only skips a call; the compareAndSet in registerIdleHandler ensures
            // the handler is added once.
            if (!instance.isIdlerRegistered.get()) {
                instance.registerIdleHandler();
            }
        }
    }

    private void registerIdleHandler() {
        Looper looper = Looper.getMainLooper();
        if (looper != null) {
            if (isIdlerRegistered.compareAndSet(false, true)) {
                // Added to the main thread's queue, whichever thread called verifyGC.
                looper.getQueue().addIdleHandler(processIdleHandler);
            }
        }
    }

    //called from the idle handler after a new garbage collection was seen
    private void verifyGarbageCollection() {
        // One timestamp for the whole pass, so every age in a pass is measured against the same
        // moment.
        long lastInstanceCountCheckMillis = SystemClock.uptimeMillis();
        for (WeakObjectReference weakObjectReference : watchList) {
            long timeSinceAddedMillis = lastInstanceCountCheckMillis - weakObjectReference.timeAdded;
            // GCs seen since the object was added. For example, added at count 10 and checked at
            // count 13 gives age 3, which is reported as a leak.
            long gcAge = currentGCCount - weakObjectReference.gcCount;
            //first check to see if the weak reference is already garbage collected.
            if (weakObjectReference.weakReference.get() == null) {
                Log.d(TAG, "Object collected: " + weakObjectReference.className + " gc age: " + gcAge + ", age: " + (timeSinceAddedMillis / 1000.0) + " seconds");
                watchList.remove(weakObjectReference);
            } else {
                //wasn't collected, check to see how many GC's has passed since it was being watched
                //only assume a leak after more than 2 garbage collections
                if (gcAge>2) {
                    // Removed before reporting so that each leak is recorded once.
                    watchList.remove(weakObjectReference);
                    Bloodhound.createLeakRecord(weakObjectReference.className, gcAge);
                    Log.e(TAG, "!Object leaked: " + weakObjectReference.className + " was not garbage collected for " + (timeSinceAddedMillis / 1000.0) + " seconds after it was supposed to have no references. It survived 2 garbage collections");
                } else {
                    Log.d(TAG, "Object checked: " + weakObjectReference.className + " gc age: " + gcAge + ", age: " + (timeSinceAddedMillis / 1000.0) + " seconds");
                }
            }
        }
        Log.d(TAG, "objects pending garbage collection: " + watchList.size());
    }
}
