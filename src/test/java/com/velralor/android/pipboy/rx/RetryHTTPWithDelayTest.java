/*
 * Checks RetryHTTPWithDelay as a retryWhen handler. run builds an observable that always fails
 * with the given error and counts every attempt, then waits for the terminal event. With a count
 * of 3, a retried error shows four attempts: the first try plus three retries. HTTP errors are
 * retried only when the third constructor argument is true, while network errors are retried
 * either way.
 */
package com.velralor.android.pipboy.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.velralor.android.pipboy.RetrofitError;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class RetryHTTPWithDelayTest {

    private static TestSubscriber<Object> run(Throwable failure, RetryWithDelay retry, AtomicInteger attempts) {
        TestSubscriber<Object> subscriber = new TestSubscriber<>();
        // defer re-runs the lambda on each resubscription made by retryWhen, so the counter counts
        // attempts rather than subscribers.
        Observable.defer(() -> {
            attempts.incrementAndGet();
            return Observable.error(failure);
        }).retryWhen(retry).subscribe(subscriber);
        // Waits until onError or onCompleted has arrived, so the attempt count is final when the
        // test reads it.
        subscriber.awaitTerminalEvent();
        return subscriber;
    }

    @Test
    public void networkErrorsAreRetriedUntilTheCountRunsOut() {
        RetrofitError network = RetrofitError.networkError("restaurants", new IOException("refused"));
        AtomicInteger attempts = new AtomicInteger();

        TestSubscriber<Object> subscriber = run(network, new RetryHTTPWithDelay(3, 1, false), attempts);

        assertEquals(4, attempts.get());
        // Once the retries run out, the original error instance itself reaches the subscriber, not
        // a wrapper.
        assertSame(network, subscriber.getOnErrorEvents().get(0));
    }

    @Test
    public void httpErrorsFailAtOnceUnlessAskedFor() {
        RetrofitError http = RetrofitError.httpError("customer", "http://localhost/api/customer",
                retrofit2.Response.error(422, okhttp3.ResponseBody.create(null, "{}")), null);
        AtomicInteger attempts = new AtomicInteger();

        TestSubscriber<Object> subscriber = run(http, new RetryHTTPWithDelay(3, 1, false), attempts);
        assertEquals(1, attempts.get());
        assertSame(http, subscriber.getOnErrorEvents().get(0));

        // Reset so that the second run counts from zero; with retrying enabled the HTTP error also
        // gives 1 + 3 = 4 attempts.
        attempts.set(0);
        run(http, new RetryHTTPWithDelay(3, 1, true), attempts);
        assertEquals(4, attempts.get());
    }
}
