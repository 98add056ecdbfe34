/*
 * Retrofit service for the v1-get endpoint that returns VPNConfig directly, without the
 * HttpResponse envelope.
 */
package com.proxy.browser.module.proxy.http.request;

import com.proxy.browser.module.proxy.http.bean.VPNConfig;

import retrofit2.http.GET;
import rx.Observable;

/**
 * Bitbucket备份
 */
public interface BitbucketBackupApiService {

  @GET("v1-get")
  Observable<VPNConfig> getVPNConfig();

}
