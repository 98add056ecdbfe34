/*
 * Lazily created singleton client for a fixed backup base URL, exposing only the VPNConfig fetch.
 * The base constructor builds config and Retrofit from the overrides below, and the service proxy
 * is created afterwards. usesEncryption is true here, while converter checks based on isEncrypted
 * still read the DefaultRequestClient singleton.
 */
package com.proxy.browser.module.proxy.http.request;

import com.proxy.browser.module.proxy.http.bean.VPNConfig;

import rx.Observable;

/**
 * Github请求客户端
 */
public class GithubRequestClient extends BaseRequestClient {
    private GithubBackupApiService apiService;

    private GithubRequestClient() {
        super();
        apiService = retrofit.create(GithubBackupApiService.class);
    }

    public static GithubRequestClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected int getTimeout() {
        return 15;
    }

    @Override
    protected boolean usesEncryption() {
        return true;
    }

    @Override
    protected String getBaseUrl() {
        return "https://raw.githubusercontent.com/example-user/api/master/";
    }

    public Observable<VPNConfig> fetchVPNConfig() {
        return apiService.getVPNConfig();
    }

    private static final class SingletonHolder {
        private static GithubRequestClient INSTANCE = new GithubRequestClient();
    }
}
