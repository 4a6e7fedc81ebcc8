package com.velralor.android.network;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.velralor.android.models.CartItem;
import com.velralor.android.pipboy.RetrofitError;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

/**
 * Builds the API clients: JSON keys are the Java field names as written, every request carries
 * the device and auth headers and is logged, and every failure reaches subscribers as a
 * RetrofitError of its kind.
 */
public class NetworkModule {
    private static final String API = "https://shop.example/api/";

    public static <T> T retrofit(Context context, String baseUrl, Class<T> api) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CartItem.class, new CartItem.CartItemSerializer())
                .create();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new OURequestInterceptor((Application) context.getApplicationContext()))
                .addInterceptor(new LoggingInterceptor())
                .build();
        return new Retrofit.Builder()
                .baseUrl(apiUrl(baseUrl))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(new ErrorCallAdapterFactory())
                .build()
                .create(api);
    }

    public static Picasso picasso(Application application) {
        return Picasso.with(application);
    }

    /**
     * The orderup.api setting replaces the API prefix, so the v2 path follows it.
     */
    private static String apiUrl(String baseUrl) {
        return baseUrl.startsWith(API) ? System.getProperty("orderup.api", API) + baseUrl.substring(API.length()) : baseUrl;
    }

    /**
     * RxJava's adapter with its errors turned into RetrofitErrors: HTTP for a non-2xx reply (its
     * body readable through getBodyAs), NETWORK for an IOException, UNEXPECTED for the rest, such
     * as a body that does not parse.
     */
    private static final class ErrorCallAdapterFactory extends CallAdapter.Factory {
        private final RxJavaCallAdapterFactory rx = RxJavaCallAdapterFactory.create();

        @Override
        public CallAdapter<?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            CallAdapter<?> wrapped = rx.get(returnType, annotations, retrofit);
            return new CallAdapter<Observable<?>>() {
                @Override
                public Type responseType() {
                    return wrapped.responseType();
                }

                @Override
                public <R> Observable<?> adapt(Call<R> call) {
                    return ((Observable<?>) wrapped.adapt(call))
                            .onErrorResumeNext(t -> Observable.error(toRetrofitError(call, retrofit, t)));
                }
            };
        }

        private static RetrofitError toRetrofitError(Call<?> call, Retrofit retrofit, Throwable t) {
            String path = call.request().url().encodedPath().substring(retrofit.baseUrl().encodedPath().length());
            if (t instanceof HttpException) {
                Response<?> response = ((HttpException) t).response();
                return RetrofitError.httpError(path, response.raw().request().url().toString(), response, retrofit);
            }
            if (t instanceof IOException) {
                return RetrofitError.networkError(path, (IOException) t);
            }
            return RetrofitError.unexpectedError(path, t);
        }
    }
}
