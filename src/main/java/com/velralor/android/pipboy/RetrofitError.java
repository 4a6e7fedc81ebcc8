/*
 * Wraps a failed Retrofit call in an unchecked exception tagged with a Kind and built through
 * three factory methods. Only the HTTP factory keeps the url, the response and the Retrofit
 * instance, which getBodyAs needs to turn the error body into a typed object. Network and
 * unexpected errors keep the cause instead.
 */
package com.velralor.android.pipboy;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RetrofitError extends RuntimeException {
    private final Kind kind;
    private final Retrofit retrofit;
    private final Response response;
    private final String url;

    public enum Kind {
        NETWORK,
        HTTP,
        UNEXPECTED
    }

    public static RetrofitError httpError(String path, String url, Response response, Retrofit retrofit) {
        // The message joins status code, status text and path, so a 404 with text "Not Found" on
        // "restaurants" reads "404 Not Found restaurants".
        return new RetrofitError(response.code() + " " + response.message() + " " + path, url, response, Kind.HTTP, null, retrofit);
    }

    public static RetrofitError networkError(String path, IOException exception) {
        return new RetrofitError(exception.getMessage() + " " + path, null, null, Kind.NETWORK, exception, null);
    }

    public static RetrofitError unexpectedError(String path, Throwable exception) {
        return new RetrofitError(exception.getMessage() + " " + path, null, null, Kind.UNEXPECTED, exception, null);
    }

    RetrofitError(String exceptionMessage, String url, Response response, Kind kind, Throwable exception, Retrofit retrofit) {
        super(exceptionMessage, exception);
        this.url = url;
        this.response = response;
        this.kind = kind;
        this.retrofit = retrofit;
    }

    public Response getResponse() {
        return this.response;
    }

    public Kind getKind() {
        return this.kind;
    }

    public <T> T getBodyAs(Class<T> type) throws IOException {
        T t = null;
        // Returns null when no response is held, as with every network or unexpected error, or
        // when the response has no error body.
        if (!(this.response == null || this.response.errorBody() == null)) {
            Converter<ResponseBody, T> converter = this.retrofit.responseBodyConverter(type, new Annotation[0]);
            t = converter.convert(this.response.errorBody());
        }
        return t;
    }
}
