package com.proxy.browser.module.proxy.http.request;

import com.proxy.browser.module.proxy.http.bean.HttpConfig;

import retrofit2.Retrofit;

/**
 * 请求客户端基类
 */
public abstract class BaseRequestClient {
    /**
     * 基础配置
     */
    protected HttpConfig config;
    /**
     * 远程请求
     */
    protected Retrofit retrofit;

    /**
     * The abstract hooks are called from this constructor, so overrides must not read subclass
     * fields, which are still unset here.
     */
    public BaseRequestClient() {
        config = createConfig(getBaseUrl());
        // usesEncryption is passed to RetrofitFactory and is separate from config.aes.
        retrofit = RetrofitFactory.createRetrofit(config.url, getTimeout(), usesEncryption());
    }

    /**
     * 创建Http 加密请求配置
     *
     * @param url 请求地址
     * @return 配置信息
     */
    protected HttpConfig createConfig(final String url) {
        return new HttpConfig(url, true, "");
    }

    /**
     * 请求超时时间
     *
     * @return 超时时间
     */
    protected abstract int getTimeout();

    /**
     * 获取请求基础地址
     *
     * @return 地址
     */
    protected abstract String getBaseUrl();

    /**
     * 创建Retrofit时传入的标志
     *
     * @return 标志值
     */
    protected abstract boolean usesEncryption();
}
