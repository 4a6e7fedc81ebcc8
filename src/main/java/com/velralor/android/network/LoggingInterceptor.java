/*
 * Times each HTTP call that passes through the OkHttp interceptor chain and records it with
 * Bloodhound. A start split is added before the call proceeds. Once the response arrives, a
 * response split carrying the elapsed time is added, along with a network log entry holding the
 * method, URL, start time, duration, body sizes, status code and x-request-id header. Both body
 * sizes are measured by buffering the whole body in memory, so every logged call serializes its
 * request body once more and loads its full response before returning.
 */
package com.velralor.android.network;

import android.os.SystemClock;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.timing.NetworkLogEntry;
import com.velronor.metrics.bloodhound.data.timing.Split;

import java.io.IOException;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class LoggingInterceptor implements Interceptor {

    @Override public Response intercept(Chain chain) throws IOException {
        // Add outbound request logs.
        Request request = chain.request();
        // elapsedRealtime is monotonic, so wall-clock changes don't skew the duration; the Date is
        // used only as the logged start timestamp.
        long startMs = SystemClock.elapsedRealtime();
        Date start = new Date();
        Split splitRequest = Bloodhound.addTimingSplit("networkStart", request.url().toString());
        
        // The request id only exists on the response, so it is set on the start split afterwards;
        // if proceed throws, neither the response split nor the log entry is recorded.
        Response response = chain.proceed(request);
        String requestId = response.header("x-request-id");
        splitRequest.setRequestId(requestId);

        // Measured before the body sizes below, so it spans proceed up to the response headers;
        // e.g. start 1000 ms and return 1250 ms gives 250.
        long duration = SystemClock.elapsedRealtime() - startMs;
        Integer requestLength = getRequestLength(request);
        Integer responseLength = getResponseLength(response);
        Split splitResponse = Bloodhound.addTimingSplit("networkResponse", request.url().toString());
        splitResponse.setRequestId(requestId);
        splitResponse.setDuration(duration);
        
        Bloodhound.addNetworkCall(new NetworkLogEntry(request.method(), request.url().toString(), start, duration, requestLength, responseLength, response.code(), requestId, null, null));
        return response;
    }

    /**
     * A null body, as on a GET, counts as 0; otherwise the body is written into a scratch Buffer
     * and its bytes are counted, which runs its serialization again after the network already sent
     * it.
     */
    private static int getRequestLength(Request request) throws IOException {
        RequestBody requestBody = request.body();
        int length;
        if (requestBody == null) {
            length = 0;
        } else {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            length = buffer.readByteArray().length;
        }
        return length;
    }

    /**
     * A null body counts as 0; otherwise the count is the source buffer's size after requesting
     * everything.
     */
    private static int getResponseLength(Response response) throws IOException {
        ResponseBody responseBody = response.body();
        int length;
        if (responseBody == null) {
            length = 0;
        } else {
            // Buffers the whole body and counts the buffer, which leaves the body unread for the
            // caller.
            responseBody.source().request(Long.MAX_VALUE);
            length = (int) responseBody.source().buffer().size();
        }
        return length;
    }
}
