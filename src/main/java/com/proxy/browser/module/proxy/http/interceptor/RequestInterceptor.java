package com.proxy.browser.module.proxy.http.interceptor;

import com.proxy.browser.util.DeviceId;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 公共请求头拦截器
 *
 * Every request of the clients built by RetrofitFactory carries this install's device id, so the
 * server can tie config fetches, account calls and reports to one install.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Device-Id", DeviceId.getDeviceId())
                .build();
        return chain.proceed(request);
    }
}
