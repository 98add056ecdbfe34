/*
 * Builds a Retrofit with a new OkHttpClient on each call, adding RequestInterceptor to every
 * request. The RxJava call adapter lets service methods return Observables, and the custom Gson
 * converter gets the decodeResponses flag.
 */
package com.proxy.browser.module.proxy.http.request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import java.util.concurrent.TimeUnit;

import com.proxy.browser.module.proxy.http.converter.GsonConverterFactory;
import com.proxy.browser.module.proxy.http.interceptor.RequestInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class RetrofitFactory {


    /**
     * timeout is in seconds and is applied separately to connect, write and read. decodeResponses is handed
     * to the converter factory.
     */
    public static Retrofit createRetrofit(String baseUrl, int timeout, boolean decodeResponses) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE means this interceptor logs nothing; raising the level turns on logging for
        // every client built here.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addInterceptor(new RequestInterceptor())
                .build();
        // Lenient Gson accepts JSON that strict parsing would reject, such as unquoted names.
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setLenient().create();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson, decodeResponses))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }
}
