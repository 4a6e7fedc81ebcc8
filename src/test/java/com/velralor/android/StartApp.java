package com.velralor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.ReplacementServer;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.velralor.android.data.StateDM;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.Address;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: `mvn -B test-compile exec:exec@start` runs
 * `java -cp <test class path> org.junit.runner.JUnitCore com.velralor.android.StartApp`.
 * It starts the replacement backend, points the app's settings at it, launches the manifest's
 * MAIN/LAUNCHER activity with the real OrderUpApplication under Robolectric, follows the screens
 * the app opens and prints the one it lands on: on a first run, then on the next run of a user
 * who went through onboarding and saved an address.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The landing screen is taken once nothing has changed for this long. */
    private static final long QUIET_MS = 3000;
    private static final long MAX_MS = 60000;

    @ClassRule
    public static final ExternalResource BACKEND = backend();

    /** The running replacement backend of the current test class (see backend()). */
    public static ReplacementServer server;

    /**
     * The replacement backend for a test class, with the app's settings pointed at it: started
     * before Robolectric creates the application, whose network clients read the settings.
     */
    public static ExternalResource backend() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                server = ReplacementServer.start();
                server.applySettings();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    @Test
    public void start() throws Exception {
        show("First run", land(launchIntent()));
        returningUser();
        show("Next run, onboarding done and an address saved", land(launchIntent()));
    }

    private static void show(String run, Activity screen) {
        System.out.println(run + ": landed on " + screen.getClass().getName());
        for (String text : visibleTexts(screen)) {
            System.out.println("  " + text);
        }
    }

    /**
     * What a first run leaves once the user is through onboarding: Branch's one-time check made,
     * the flag, and the address picked in the address search (42 Main Street, inside the delivery
     * areas).
     */
    public static void returningUser() {
        RuntimeEnvironment.getApplication().getSharedPreferences("BRANCHIO", 0).edit().putBoolean("CHECKED_FLAG", true).apply();
        StateDM.getInstance().setCompletedOnboarding(true);
        moveTo("{\"address1\": \"42 Main Street\","
                + " \"city\": \"Riverton\", \"state\": \"PA\", \"zip\": \"17701\", \"latitude\": 41.1906, \"longitude\": -77.005}");
    }

    /**
     * The intent the home screen would send: the manifest's MAIN/LAUNCHER activity.
     */
    public static Intent launchIntent() {
        final Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Starts the activity the intent names, as the home screen does, and follows it: see land().
     */
    public static Activity land(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return land();
    }

    /**
     * Lets the main looper and the background work run, starts each activity the app starts in
     * turn, and returns the one on top once nothing has changed for a while (null if none was).
     */
    public static Activity land() throws Exception {
        asOnThisHost();
        Activity top = null;
        String shown = "";
        final long end = System.currentTimeMillis() + MAX_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < QUIET_MS) {
            final boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Robolectric hands out the latest start first: the started screens go up in the order
            // they were started, so that the last one (a task stack's top) is on top.
            final List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            for (Intent next : started) {
                top = launch(next);
            }
            final String now = top == null ? "" : top.getClass().getName() + visibleTexts(top);
            if (busy || !started.isEmpty() || !now.equals(shown)) {
                shown = now;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(30);
        }
        return top;
    }

    /**
     * Sets up the device as this host has it, before activities start. No Play services app:
     * binding to its advertising id service fails, as on a device without it (Robolectric would
     * connect it with a null binder). No network, so Facebook's deferred app link fetch fails at
     * once; on a first launch Branch waits for it but starts waiting only once the call returns,
     * so the fetch starts when the main thread is free.
     */
    public static void asOnThisHost() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        if (!(FacebookSdk.getExecutor() instanceof AfterMainThread)) {
            FacebookSdk.setExecutor(new AfterMainThread(FacebookSdk.getExecutor()));
        }
    }

    private static final class AfterMainThread implements Executor {
        private final Executor background;

        AfterMainThread(Executor background) {
            this.background = background;
        }

        @Override
        public void execute(Runnable task) {
            new Handler(Looper.getMainLooper()).post(() -> background.execute(task));
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        final Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The first view at or below the given one whose text is exactly the given text, or null.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A finger's tap in the middle of the view, sent to its window as the touch screen does, so
     * that lists with their own touch handling see it as a user's tap.
     */
    public static void touch(View view) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        final float x = at[0] + view.getWidth() / 2f;
        final float y = at[1] + view.getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        final View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The texts on screen, top to bottom: every TextView (buttons included) with text that is at
     * least partly within the window.
     */
    public static List<String> visibleTexts(Activity activity) {
        final List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper until the condition holds or 20 s have passed. */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Saves this address (the Address JSON the address search would resolve) as the user's. */
    public static void moveTo(String address) {
        StateDM.getInstance().saveAddress(new SuperAddress(new Gson().fromJson(address, Address.class)));
    }
}
