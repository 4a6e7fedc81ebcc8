/*
 * Collects analytics records in one process-wide buffer and hands them off for upload. A single
 * instance, built when the class loads, holds the current user, session, page, channel and timing
 * record. init must run first, since it supplies the context, endpoint, upload queue and session.
 * The create methods append records to the shared list under its lock. flush, which page changes
 * and performance records also trigger, moves the whole list into a SyncRecordsTask that packs it
 * into JSON arrays and queues one upload per array, and optional enable methods add GC, crash and
 * leak reporting.
 */
package com.velronor.metrics.bloodhound;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velronor.metrics.bloodhound.data.WidgetContent;
import com.velronor.metrics.bloodhound.data.baserecord.BaseRecord;
import com.velronor.metrics.bloodhound.data.crash.CrashRecord;
import com.velronor.metrics.bloodhound.data.event.EventRecord;
import com.velronor.metrics.bloodhound.data.impression.ImpressionRecord;
import com.velronor.metrics.bloodhound.data.leak.LeakRecord;
import com.velronor.metrics.bloodhound.data.logcat.LogcatMonitor;
import com.velronor.metrics.bloodhound.data.page.Page;
import com.velronor.metrics.bloodhound.data.purchase.PurchaseRecord;
import com.velronor.metrics.bloodhound.data.session.Session;
import com.velronor.metrics.bloodhound.data.timing.NetworkLogEntry;
import com.velronor.metrics.bloodhound.data.timing.NetworkRecord;
import com.velronor.metrics.bloodhound.data.timing.PerformanceRecord;
import com.velronor.metrics.bloodhound.data.timing.Split;
import com.velronor.metrics.bloodhound.data.tracking.TrackingRecord;
import com.velronor.metrics.bloodhound.data.user.User;
import com.velronor.metrics.bloodhound.memory.LeakDetectionCallbacks;
import com.velronor.metrics.bloodhound.memory.ObjectLeakDetector;
import com.velronor.metrics.bloodhound.util.Util;
import com.velronor.metrics.uploader.UploadTask;
import com.velronor.metrics.uploader.UploadTaskQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Bloodhound {

    /**
     * One Gson instance serializes every record, both for crash uploads and for batch packing.
     */
    static private final Gson GSON = new GsonBuilder().create();

    /**
     * Held weakly so this static reference does not keep the context alive; configureNewSession
     * reads it later.
     */
    static private WeakReference<Context> mContextRef;
    /**
     * Saved by enableCrashMetrics so the crash handler can pass each crash on to it afterwards.
     */
    static private Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;
    static private LogcatMonitor logcatMonitor;
    static private Bloodhound instance;

    /**
     * Captured when the class loads, as milliseconds since boot including deep sleep.
     */
    public static final long APP_START_TIME = SystemClock.elapsedRealtime();

    private User user;
    private Session session;
    private Page page;
    private String channel;
    private String eventNamePrefix;
    private PerformanceRecord performance;
    private List<BaseRecord> records;
    private UploadTaskQueue queue;
    private String endPoint;
    /**
     * A timing run longer than this period starts a new session in createPerformanceRecord; init
     * sets -1, and only positive values turn the check on.
     */
    private long sessionTimeOutPeriod;

    static {
        // The instance exists from class load, so static calls can reach it before init, but its
        // user, session, page and queue stay null until init runs.
        instance = new Bloodhound();
    }

    private Bloodhound() {
        records = new ArrayList<BaseRecord>();
    }

    /**
     * Must run before tracking calls; the endpoint comes from the orderup.metrics system property
     * when set, otherwise from a fixed default.
     */
    public static void init(Context ctx) {
        mContextRef = new WeakReference<Context>(ctx);
        setEndpoint(System.getProperty("orderup.metrics", "https://www.metrics.example/tracky"));
        instance.queue = UploadTaskQueue.createInstance(ctx);
        instance.user = new User(ctx);
        instance.page = new Page();
        instance.session = new Session(ctx);
        instance.sessionTimeOutPeriod = -1;
    }

    //call if gc metrics are desired
    public static void enableGCMetrics() {
        // Each call starts another monitor thread and replaces the stored monitor.
        logcatMonitor = new LogcatMonitor();
        Thread gcMonitorThread = new Thread(logcatMonitor);
        gcMonitorThread.start();
    }
    //call if crash metrics are desired
    public static void enableCrashMetrics() {
        // The previous handler is kept and called in the finally block, so the platform's usual
        // crash handling still runs even if reporting throws.
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable) {
                try {
                    // The crash record is uploaded directly rather than through the queue; the
                    // failure callback adds it to the buffered records instead.
                    final CrashRecord crashRecord = new CrashRecord(instance);
                    crashRecord.logCrash(thread, throwable);

                    // relax the thread policy so the crash report can be
                    // uploaded directly on the crashing thread
                    StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
                    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
                    new UploadTask(GSON.toJson(crashRecord), instance.endPoint)
                            .execute(new UploadTask.Callback() {
                                @Override
                                public void onSuccess(UploadTask task) {
                                    Log.i("Bloodhound", "logged crash to tracky");
                                }

                                @Override
                                public void onFailure(UploadTask task) {
                                    Log.e("Bloodhound", "crash report upload failed");
                                    synchronized (instance.records) {
                                        instance.records.add(crashRecord);
                                    }
                                }
                            });
                    StrictMode.setThreadPolicy(oldPolicy);
                    // Hands whatever else is buffered to the queue on disk, on this thread, before
                    // the process goes down.
                    synchronized (instance.records) {
                        if (instance.queue != null) {
                            // doInBackground is called directly so the packing and queueing run
                            // synchronously on this thread instead of on an executor.
                            new SyncRecordsTask().doInBackground(instance.records.toArray(new BaseRecord[0]));
                        }
                        // Cleared even without a queue, so nothing buffered survives this point.
                        instance.records.clear();
                    }
                } finally {
                    if (previousUncaughtExceptionHandler != null) {
                        previousUncaughtExceptionHandler.uncaughtException(thread, throwable);
                    }
                }
            }
        });
    }

    //call if leak metrics are desired
    public static void enableLeakMetrics(Application app) {
        // Leak detection hooks activity lifecycle events through the registered callbacks.
        ObjectLeakDetector.createInstance();
        app.registerActivityLifecycleCallbacks(new LeakDetectionCallbacks());
    }

    public static void updateLocation(String country, String division) {
        instance.page = Util.cloneThroughJson(instance.page);
        instance.page.updateLocation(country, division);
    }

    public static void setEndpoint(String endPoint) {
        instance.endPoint = endPoint;
    }

    public static void configureNewSession() {
        // Builds the new session from the context stored by init.
        Context ctx = mContextRef.get();
        instance.session = new Session(ctx);
        Log.i("Bloodhound", "new bloodhound session id: " + instance.session.id);
    }

    public static void updateUser(String userId) {
        instance.user = Util.cloneThroughJson(instance.user);
        instance.user.setUserId(userId);
    }

    public static void updateBrowserId(String browserId) {
        instance.user = Util.cloneThroughJson(instance.user);
        instance.user.setBrowserId(browserId);
    }

    public static void updatePlatform(String platform) {
        instance.user = Util.cloneThroughJson(instance.user);
        instance.user.setPlatform(platform);
    }

    /**
     * The channel is kept both on the instance, for getChannel, and on the page.
     */
    public static void updateCurrentChannel(String channel) {
        instance.channel = channel;
        instance.page = Util.cloneThroughJson(instance.page);
        instance.page.updateChannel(channel);
    }

    /**
     * Builds the page id from type and suffix: type deal with suffix 123 gives deal/123, while a
     * null or empty suffix leaves just deal.
     */
    public static void createTrackingInit(BloodhoundTrackablePage pageToTrack) {
        String pageType = pageToTrack.getPageType();
        String pageUrlPostFix = pageToTrack.getPageUrlPostFix();
        String pageURL = pageType;
        if (!TextUtils.isEmpty(pageUrlPostFix)) {
            pageURL = pageType + "/" + pageUrlPostFix;
        }
        createTrackingInit(pageToTrack.getPageType(), pageURL);
    }

    /**
     * Buffered records are flushed first so they leave before the page changes; the new page is
     * built with the previous page passed in, then a tracking record is buffered.
     */
    public static void createTrackingInit(String pageType, String id) {
        flush();
        Page previousPage = instance.page;
        instance.page = new Page(pageType, id, previousPage);
        TrackingRecord tr = new TrackingRecord(instance);
        synchronized (instance.records) {
            instance.records.add(tr);
        }
    }

    /**
     * Returns the record after buffering it; it is only serialized when a flush runs, so changes
     * the caller makes before then go out with it.
     */
    public static ImpressionRecord createImpression() {
        ImpressionRecord ir = new ImpressionRecord(instance);
        synchronized(instance.records) {
            instance.records.add(ir);
        }
        return ir;
    }

    public static void createEvent(String type, Widget widget) {
        synchronized(instance.records) {
            instance.records.add(new EventRecord(instance, type, widget, null));
        }
    }

    public static void createEvent(String type, Widget widget, WidgetContent content) {
        synchronized(instance.records) {
            instance.records.add(new EventRecord(instance, type, widget, content));
        }
    }

    /**
     * Looks for a stored entry in the widget matching a name-only content and uses it if found,
     * otherwise sends the name-only content.
     */
    public static void createEvent(String type, Widget widget, String contentName) {
        WidgetContent widgetContent = new WidgetContent(contentName);
        WidgetContent content = widget.find(widgetContent);
        if (content != null) {
            widgetContent = content;
        }
        createEvent(type, widget, widgetContent);
    }

    public static void createPurchaseEvent(String dealUUID, String orderId, String parentOrderUuid, String pledgeId, int quantity, String value, String permalink) {
        synchronized (instance.records) {
            instance.records.add(new PurchaseRecord(instance, dealUUID, orderId, parentOrderUuid, pledgeId, quantity, value, permalink));
        }
    }

    public static void createLeakRecord(String className, long age) {
        synchronized (instance.records) {
            instance.records.add(new LeakRecord(instance, className, age));
        }
    }

    /**
     * The buffer is copied into an array and cleared under the lock, so records added meanwhile
     * wait for the next flush; with no queue, as before init, the records are dropped.
     */
    public static void flush() {
        synchronized (instance.records) {
            if (instance.queue != null && instance.records.size() > 0) {
                new SyncRecordsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, instance.records.toArray(new BaseRecord[instance.records.size()]));
            }
            instance.records.clear();
        }
    }

    /***
     * ***** Performance tracking *****
     */

    public static void createPerformanceRecord(String tag, String type) {
        // Finishing the current timing with the new tag happens before it is buffered, outside the
        // records lock.
        if (instance.performance != null) {
            instance.performance.getTiming().finish(tag);
        }

        synchronized (instance.records) {
            if (instance.performance != null) {
                instance.records.add(instance.performance);

                // Only a positive timeout period can roll the session, checked against the run
                // just finished.
                if (instance.sessionTimeOutPeriod > 0 && instance.performance.getTiming().runLongerThanPeriod(instance.sessionTimeOutPeriod)) {
                    configureNewSession();
                }
            }

            // The new record replaces the finished one and starts the next run under this tag; the
            // flush after this block sends the record just buffered.
            instance.performance = new PerformanceRecord(instance, tag, type);
        }

        // sync up any pending records
        flush();
    }

    /**
     * Without an active performance record, returns a Split built from nulls so callers never get
     * null.
     */
    public static Split addTimingSplit(String tag, String label) {
        if (instance.performance == null) {
            return new Split(null, null);
        }
        return instance.performance.getTiming().addSplit(tag, label);
    }

    public static void addTimingAboveTheFold(String tag, String label) {
        if (instance.performance != null) {
            instance.performance.getTiming().addAboveTheFold(tag, label);
        }
    }

    /**
     * The entry becomes its own NetworkRecord and is also attached to the current performance
     * record when one exists.
     */
    public static void addNetworkCall(NetworkLogEntry networkLogEntry) {
        synchronized (instance.records) {
            instance.records.add(new NetworkRecord(instance, networkLogEntry));
        }
        if (instance.performance != null) {
            instance.performance.addNetworkCall(networkLogEntry);
        }
    }

    /***
     * ***** end performance tracking
     */

    public Session getSession() {
        return session;
    }

    public User getUser() {
        return user;
    }

    public Page getPage() {
        return page;
    }

    public String getChannel() {
        return channel;
    }

    public String getEventNamePrefix() {
        return eventNamePrefix;
    }

    public static void setEventNamePrefix(String prefix) {
        instance.eventNamePrefix = prefix;
    }

    /**
     * Packs records into JSON arrays. A record goes into the current array while the builder's
     * length plus its JSON length stays within 50 KB. With 20 KB records, that is two per
     * array: 1 + 20480 + 20480 = 40961 fits, and a third would reach 61442. The first record of an
     * array is always added, so one large record forms its own array.
     */
    private static class SyncRecordsTask extends AsyncTask<BaseRecord, Void, Void> {
        @Override
        protected Void doInBackground(BaseRecord... params) {
            if (params.length > 0) {
                // records are uploaded in JSON array batches of about 50 KB each
                StringBuilder sb = new StringBuilder(50 * 1024);
                int i = 0;
                // The first record is serialized before the loops; each outer pass then opens an
                // array with the record that did not fit in the previous one.
                String jsonParam = Bloodhound.GSON.toJson(params[i]);
                while (i < params.length) {
                    sb.append("[");
                    sb.append(jsonParam);
                    i++;
                    while (i < params.length) {
                        jsonParam = Bloodhound.GSON.toJson(params[i]);
                        // The comma and closing bracket are not counted, so an array can run a few
                        // characters past 50 KB.
                        if ((jsonParam.length() + sb.length()) > 50 * 1024) {
                            break;
                        }
                        sb.append(",");
                        sb.append(jsonParam);
                        i++;
                    }

                    sb.append("]");

                    // Every array becomes its own upload task; the queue is not null-checked here
                    // because flush guards it, and the crash path checks it too.
                    instance.queue.add(new UploadTask(sb.toString(), instance.endPoint));

                    // Reuses the buffer for the next array.
                    sb.setLength(0);
                }
            }
            return null;
        }
    }
}
