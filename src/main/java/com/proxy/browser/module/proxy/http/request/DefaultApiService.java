/*
 * Retrofit endpoints of the main server. Each POST takes its body as an already serialized JSON
 * string, which the request converter encodes when encryption is on. Responses arrive in the
 * HttpResponse envelope, which the result converter checks.
 */
package com.proxy.browser.module.proxy.http.request;

import com.proxy.browser.module.proxy.http.bean.HttpResponse;
import com.proxy.browser.module.proxy.http.bean.UnionId;
import com.proxy.browser.module.proxy.http.bean.UserVipInfo;
import com.proxy.browser.module.proxy.http.bean.VPNConfig;

import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import rx.Observable;

/**
 * 默认
 */
public interface DefaultApiService {

    @POST("v2-getId")
    Observable<HttpResponse<UnionId>> getUnionId(@Body String map);

    @GET("v1-get")
    Observable<HttpResponse<VPNConfig>> getVPNConfig();

    @POST("v2-userVipInfo")
    Observable<HttpResponse<UserVipInfo>> getUserVipInfo(@Body String map);

    /**
     * With a raw HttpResponse, data has no declared element type, so Gson fills it with its
     * generic maps and lists.
     */
    @POST("v2-buildUser")
    Observable<HttpResponse> buildUser(@Body String map);

    @POST("v2-login")
    Observable<HttpResponse> login(@Body String map);

    // Buffered whole: the call is cancelled when the observer completes, before saveAclFile reads it.
    @POST("v1-whitelist")
    Observable<ResponseBody> getAclFile();

    @POST("v1-errreporting")
    Observable<HttpResponse> reportError(@Body String errorReport);

    @POST("v1-reqreporting")
    Observable<HttpResponse> reportDomain(@Body String domainList);

}
