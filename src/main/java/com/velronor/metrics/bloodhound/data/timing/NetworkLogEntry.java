/*
 * Captures one HTTP call in fields fixed at construction, which Gson writes out under the names in
 * the SerializedName annotations. The start time becomes a string right away, so the entry holds
 * no Date and needs no date handling later.
 */
package com.velronor.metrics.bloodhound.data.timing;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.util.Util;

import java.util.Date;

/**
 * One HTTP call as LoggingInterceptor saw it. Sizes are in bytes; the bodies themselves are only
 * sent when a caller passes them (LoggingInterceptor passes null).
 */
public class NetworkLogEntry {

    @SerializedName("method")
    final String method;

    @SerializedName("url")
    final String url;

    @SerializedName("start")
    final String start;

    /**
     * The call's length in milliseconds, as the caller measured it.
     */
    @SerializedName("duration_ms")
    final long duration;

    /**
     * Boxed, so a caller can pass null where a length is not known; statusCode, by contrast, is a
     * plain int and always has a value.
     */
    @SerializedName("request_length")
    final Integer requestLength;

    @SerializedName("response_length")
    final Integer responseLength;

    @SerializedName("status_code")
    final int statusCode;

    @SerializedName("request_id")
    final String requestId;

    @SerializedName("request_body")
    final String requestBody;

    @SerializedName("response_body")
    final String responseBody;

    public NetworkLogEntry(String method, String url, Date start, long duration, Integer requestLength, Integer responseLength,
                           int statusCode, String requestId, String requestBody, String responseBody) {
        this.method = method;
        this.url = url;
        // Formatted once here with Util.DATEFORMAT_UTC, so later changes to the caller's Date
        // object do not reach the entry.
        this.start = Util.DATEFORMAT_UTC.format(start);
        this.duration = duration;
        this.requestLength = requestLength;
        this.responseLength = responseLength;
        this.statusCode = statusCode;
        this.requestId = requestId;
        this.requestBody = requestBody;
        this.responseBody = responseBody;
    }
}
