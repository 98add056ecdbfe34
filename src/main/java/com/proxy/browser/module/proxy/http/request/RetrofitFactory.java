package com.proxy.browser.module.proxy.http.request;

import d.a.a.i;
import d.n;

import java.util.concurrent.TimeUnit;

import com.proxy.browser.module.proxy.http.converter.CustomGsonConverterFactory;
import com.proxy.browser.module.proxy.http.interceptor.RequestInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class RetrofitFactory {


    /**
     * timeout is in seconds and is applied separately to connect, write and read. isMain is handed
     * to the converter factory.
     */
    public static n createRetrofit(String baseUrl, int timeout, boolean isMain) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE keeps the logging interceptor in the chain but logs nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addInterceptor(new RequestInterceptor())
                .build();
        com.google.b.f gson = new com.google.b.g().a().b();
        return new n.a_2()
                .a(baseUrl)
                .a(okHttpClient)
                .a(CustomGsonConverterFactory.create(gson, isMain))
                .a(i.a())
                .a();
    }
}
