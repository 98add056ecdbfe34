/*
 * Retrofit service that reads v1-get from the Github backup base URL and returns VPNConfig without
 * the HttpResponse envelope.
 */
package com.proxy.browser.module.proxy.http.request;

import com.proxy.browser.module.proxy.http.bean.VPNConfig;

import retrofit2.http.GET;
import rx.Observable;

/**
 * Github备份
 */
public interface GithubBackupApiService {

  @GET("v1-get")
  Observable<VPNConfig> getVPNConfig();

}
