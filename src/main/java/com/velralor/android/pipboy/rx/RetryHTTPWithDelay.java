/*
 * Narrows RetryWithDelay so that, unless retryHTTPErrors is set, an HTTP-kind RetrofitError fails
 * at once while other errors are retried. The no-argument constructor allows three retries 1500 ms
 * apart.
 */
package com.velralor.android.pipboy.rx;

import com.velralor.android.pipboy.RetrofitError;

public class RetryHTTPWithDelay extends RetryWithDelay {
    private boolean retryHTTPErrors;

    public RetryHTTPWithDelay() {
        this(false);
    }

    public RetryHTTPWithDelay(int maxRetries) {
        this(maxRetries, 1000, false);
    }

    public RetryHTTPWithDelay(boolean retryHTTPErrors) {
        this(3, 1500, retryHTTPErrors);
    }

    public RetryHTTPWithDelay(int maxRetries, int retryDelayMillis, boolean retryHTTPErrors) {
        super(maxRetries, retryDelayMillis);
        this.retryHTTPErrors = retryHTTPErrors;
    }

    @Override
    protected boolean skipRetry(Throwable throwable) {
        // Skips only when the flag is off and the error is a RetrofitError of kind HTTP.
        if (this.retryHTTPErrors || !(throwable instanceof RetrofitError) || ((RetrofitError) throwable).getKind() != RetrofitError.Kind.HTTP) {
            return false;
        }
        return true;
    }
}
