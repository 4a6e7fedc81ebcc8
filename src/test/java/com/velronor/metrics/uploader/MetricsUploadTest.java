/*
 * Exercises the metrics pipeline under Robolectric against a ReplacementServer. Bloodhound buffers
 * records and writes them as JSON batches into the on-disk UploadTaskQueue, which starts
 * UploadTaskService once per batch; the service posts each batch to the server, requeuing failures
 * with an attempt count. Robolectric does not run started services, so tests build the service
 * from the recorded intent. Other tests cover the crash handler, which posts or queues a crash
 * record and then hands the crash to the earlier default handler, and the leak detector.
 */
package com.velronor.metrics.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import backend.ReplacementServer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velralor.android.network.NetworkModule;
import com.velralor.android.network.OrderUpApi;
import com.velronor.metrics.Metrics;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.BloodhoundTrackablePage;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velronor.metrics.bloodhound.data.logcat.LogcatMonitor;
import com.velronor.metrics.bloodhound.memory.ObjectLeakDetector;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bloodhound records → tape queue on disk → UploadTaskService → the metrics endpoint; and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class MetricsUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved before each test and restored after, since the crash tests and Bloodhound replace the
     * process-wide default.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Started in setUp and stopped in tearDown; tests that need posts to fail stop it early.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        // the queue is a process singleton; each test has a fresh app and files dir
        Field instance = UploadTaskQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static field makes the next UploadTaskQueue.createInstance build a new queue
        // for this test's app instead of returning the old one.
        instance.set(null, null);
        // so are Bloodhound's buffered records and its pending performance record, which the app's
        // own screens and calls in other tests leave behind
        Field hound = Bloodhound.class.getDeclaredField("instance");
        Field records = Bloodhound.class.getDeclaredField("records");
        Field performance = Bloodhound.class.getDeclaredField("performance");
        hound.setAccessible(true);
        records.setAccessible(true);
        performance.setAccessible(true);
        ((List<?>) records.get(hound.get(null))).clear();
        performance.set(hound.get(null), null);
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = ReplacementServer.start();
        server.applySettings();
        // Runs after the resets and once the server is up, so metrics start with an empty buffer
        // and a new queue.
        Metrics.initMetrics(app);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        server.stop();
    }

    /** The attempt count of the queue's head; 0 while the service has it in hand. */
    private static int attempts(UploadTaskQueue queue) {
        final UploadTask head = queue.peek();
        return head == null ? 0 : head.getAttemptCount();
    }

    /**
     * Polls every 20 ms; a condition already true passes at once, and one still false after millis
     * fails with "timed out".
     */
    private static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the queue to start the service (once per batch added) and returns its intent. */
    private Intent awaitStartedService() throws Exception {
        await(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        // Consumes the start, so a second call waits for the next one: two batches give two
        // starts, taken by two calls.
        return shadowOf(app).getNextStartedService();
    }

    private static List<String> eventNames(JsonElement records) {
        List<String> names = new ArrayList<>();
        for (JsonElement record : records.getAsJsonArray()) {
            names.add(record.getAsJsonObject().get("event_name").getAsString());
        }
        return names;
    }

    /**
     * Six Bloodhound calls and one API call must yield exactly five records over two batches, the
     * performance start, split and finish forming one record.
     */
    @Test
    public void recordsAreBatchedOnDiskAndEachBatchIsPostedByTheService() throws Exception {
        Bloodhound.createPerformanceRecord("HomeActivity", "startActivity");
        Bloodhound.createEvent("CLICK", new Widget("SideNavHelp"));
        Bloodhound.createTrackingInit(new BloodhoundTrackablePage() {
            public String getPageType() { return "ordersummary"; }
            public String getPageUrlPostFix() { return "7"; }
        });
        Bloodhound.addTimingSplit("OrderSummaryActivity", "onStart");
        // a call through the app's API client is recorded with its body's size, and the body still reaches the app
        assertNotNull(NetworkModule.retrofit(app, server.apiUrl(), OrderUpApi.class).loadSettings().toBlocking().single());
        int settingsBytes;
        // Reads the same endpoint directly only to learn its byte count, which the network record
        // must report as response_length.
        try (InputStream body = new URL(server.apiUrl() + "settings").openStream()) {
            settingsBytes = body.readAllBytes().length;
        }
        Bloodhound.createPurchaseEvent(null, "7", null, null, 2, "2599", "http://foodapp.example/orders/7");
        Bloodhound.createPerformanceRecord("OrderSummaryActivity", "finishActivity");

        Intent intent = awaitStartedService();
        awaitStartedService();
        assertEquals(2, UploadTaskQueue.createInstance(app).size());
        // Robolectric only records startService, so the service is built and given one start
        // command here; it then drains both batches.
        Robolectric.buildService(UploadTaskService.class, intent).create().startCommand(0, 1);
        await(() -> server.metricsBatches().size() == 2 && UploadTaskQueue.createInstance(app).size() == 0, 5000);

        List<String> names = new ArrayList<>();
        JsonObject purchase = null, performance = null, network = null;
        for (String batch : server.metricsBatches()) {
            JsonElement records = new JsonParser().parse(batch);
            names.addAll(eventNames(records));
            for (JsonElement record : records.getAsJsonArray()) {
                String name = record.getAsJsonObject().get("event_name").getAsString();
                if (name.equals("purchase")) purchase = record.getAsJsonObject();
                if (name.equals("performance-metrics")) performance = record.getAsJsonObject();
                if (name.equals("network-metrics")) network = record.getAsJsonObject().getAsJsonObject("network_call");
            }
        }
        Collections.sort(names);
        // Sorted because neither batch order nor record order within a batch is fixed.
        assertEquals("[bloodhound, network-metrics, performance-metrics, purchase, tracking-init]", names.toString());
        assertEquals(settingsBytes, network.get("response_length").getAsInt());
        assertEquals("2599", purchase.get("value").getAsString());
        // The page id joins the tracking-init page type and postfix: "ordersummary" and "7" give
        // "ordersummary/7".
        assertEquals("ordersummary/7", purchase.getAsJsonObject("page").get("id").getAsString());
        assertEquals("onStart", performance.getAsJsonObject("timing").getAsJsonArray("splits").get(0).getAsJsonObject().get("label").getAsString());
    }

    @Test
    public void aBatchThatFailsIsRequeuedWithItsCountAndDroppedAfterTheFourthAttempt() throws Exception {
        // Stopped before the record exists, so every post of the batch fails.
        server.stop();
        Bloodhound.createEvent("CLICK", new Widget("SideNavHelp"));
        Bloodhound.flush();
        Intent intent = awaitStartedService();
        UploadTaskQueue queue = UploadTaskQueue.createInstance(app);
        long start = System.currentTimeMillis();

        Robolectric.buildService(UploadTaskService.class, intent).create().startCommand(0, 1);
        // After the first failed post the batch is back at the head with one attempt counted.
        await(() -> queue.size() == 1 && attempts(queue) == 1, 5000);
        // 5 s then 10 s back-off before the third attempt
        await(() -> queue.size() == 1 && attempts(queue) == 3, 20000);
        // At least the two back-offs, 5 s + 10 s = 15 s, passed before the third attempt.
        assertTrue(System.currentTimeMillis() - start >= 15000);
        // A fourth failure drops the batch rather than requeuing it with count 4; the wait before
        // that attempt brings the total past 30 s.
        await(() -> queue.size() == 0, 20000);
        assertTrue(System.currentTimeMillis() - start >= 30000);
    }

    /**
     * Installs Bloodhound's crash handler over an earlier one (ErrorUtil.init's crash reporters),
     * lets a thread crash, and checks the crash reached the earlier handler.
     */
    private static Thread crashAThread() throws InterruptedException {
        IllegalStateException boom = new IllegalStateException("boom");
        // The same instance is thrown and expected; Throwable does not override equals, so
        // crashAThread compares by identity.
        return crashAThread(() -> { throw boom; }, () -> boom);
    }

    private static Thread crashAThread(Runnable crash, Supplier<Throwable> thrown) throws InterruptedException {
        List<Throwable> handedOn = new ArrayList<>();
        // background work that earlier tests' apps left may crash meanwhile; only this crash counts
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread.getName().equals("crashing")) handedOn.add(e);
        });
        Bloodhound.enableCrashMetrics();
        Thread crashing = new Thread(crash, "crashing");
        crashing.start();
        // The uncaught handler runs on the dying thread, so after join both handlers have
        // finished.
        crashing.join();
        assertEquals(Collections.singletonList(thrown.get()), handedOn);
        return crashing;
    }

    /** The records among the JSON (a record, or an array of them) that tell of the thread's crash. */
    private static List<JsonObject> crashesOf(Thread thread, String json) {
        List<JsonObject> crashes = new ArrayList<>();
        JsonElement posted = new JsonParser().parse(json);
        // A lone record is wrapped in a list so both JSON shapes share one loop.
        for (JsonElement record : posted.isJsonArray() ? posted.getAsJsonArray() : Collections.singletonList(posted)) {
            JsonElement id = record.getAsJsonObject().get("thread_id");
            if (id != null && id.getAsLong() == thread.getId()) crashes.add(record.getAsJsonObject());
        }
        return crashes;
    }

    @Test
    public void theCrashHandlerPostsItsCrashRecordAndHandsTheCrashOn() throws Exception {
        // No service runs here, so a crash record found on the server was posted by the handler
        // before the thread ended.
        Thread crashing = crashAThread();

        List<JsonObject> crashes = new ArrayList<>();
        for (String batch : server.metricsBatches()) {
            crashes.addAll(crashesOf(crashing, batch));
        }
        assertEquals(1, crashes.size());
        JsonObject crash = crashes.get(0);
        assertEquals("crash-metrics", crash.get("event_name").getAsString());
        // The name is the throwable's toString: class name, ": ", message.
        assertEquals("java.lang.IllegalStateException: boom", crash.get("throwable_name").getAsString());
        assertEquals(crashing.getId(), crash.get("thread_id").getAsLong());

        // a class whose static initializer failed, as one whose native library is missing, is named
        crashing = crashAThread(NativeScanner::load, () -> scannerFailure);
        crashes.clear();
        for (String batch : server.metricsBatches()) {
            crashes.addAll(crashesOf(crashing, batch));
        }
        assertEquals(1, crashes.size());
        // The suspect line names the frame NativeScanner.<clinit>, the static initializer that
        // threw.
        assertTrue(crashes.get(0).toString(), crashes.get(0).get("suspect_line").getAsString().contains("NativeScanner.<clinit>"));
    }

    /**
     * Written by the failing static initializer and read by the supplier; an Error thrown there
     * reaches the caller unwrapped, not as ExceptionInInitializerError, so it is the very
     * throwable expected.
     */
    private static Error scannerFailure;

    static class NativeScanner {
        static {
            scannerFailure = new UnsatisfiedLinkError("libscanner.so");
            // The if lets the block complete normally, which Java requires of a static
            // initializer.
            if (scannerFailure != null) throw scannerFailure;
        }

        /**
         * Empty; calling it only triggers class initialization, which is not retried after
         * failing: a later use throws NoClassDefFoundError.
         */
        static void load() {
        }
    }

    @Test
    public void anObjectWatchedFromABackgroundThreadIsReportedOnceItOutlivesThreeCollections() throws Exception {
        // the app watches each destroyed activity; this host has no logcat, so its GC count is set here
        Field enabled = LogcatMonitor.class.getDeclaredField("enabled");
        Field gcCount = LogcatMonitor.class.getDeclaredField("gcCount");
        enabled.setAccessible(true);
        gcCount.setAccessible(true);
        // The watched object; this local keeps it reachable, so it survives the collections.
        BitSet held = new BitSet();
        enabled.set(null, true);
        try {
            // join makes sure verifyGC has returned before the count is raised.
            Thread watcher = new Thread(() -> ObjectLeakDetector.verifyGC(held));
            watcher.start();
            watcher.join();
            // Adds three, as if three collections were logged since the watch began.
            gcCount.set(null, (long) gcCount.get(null) + 3);
            // the main thread's idle handlers run once it has handled a message and has no other
            new Handler(Looper.getMainLooper()).post(() -> { });
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            enabled.set(null, false);
        }
        Field hound = Bloodhound.class.getDeclaredField("instance");
        Field records = Bloodhound.class.getDeclaredField("records");
        hound.setAccessible(true);
        records.setAccessible(true);
        assertTrue(new Gson().toJson(records.get(hound.get(null))).contains("\"class_name\":\"java.util.BitSet\""));
    }

    @Test
    public void aCrashRecordThatCannotBePostedIsQueuedForTheService() throws Exception {
        server.stop();
        Thread crashing = crashAThread();

        // With the server down the crash record goes into the queue, which starts the service.
        awaitStartedService();
        // batches that other crashes queued first are taken off the head until this one's shows
        UploadTaskQueue queue = UploadTaskQueue.createInstance(app);
        await(() -> {
            // Heads whose batch lacks this thread's crash are removed; a match stays at the head
            // and ends the wait, while an empty queue tries again.
            for (UploadTask head; (head = queue.peek()) != null; queue.remove()) {
                if (!crashesOf(crashing, head.data).isEmpty()) return true;
            }
            return false;
        }, 5000);
        assertEquals("crash-metrics", crashesOf(crashing, queue.peek().data).get(0).get("event_name").getAsString());
    }
}
