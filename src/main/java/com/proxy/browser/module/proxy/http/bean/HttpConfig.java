/*
 * Holds one client's request settings: the base URL Retrofit is built on, the aes flag that
 * isEncrypted hands to the converters, and a socket URL, all as public mutable fields.
 */
package com.proxy.browser.module.proxy.http.bean;

/**
 * 请求配置
 */
public class HttpConfig {
    /**
     * 请求地址
     */
    public String url;
    /**
     * 是否是加密请求
     */
    public boolean aes;
    /**
     * Socket请求地址
     */
    public String socketUrl;

    public HttpConfig(final String url, final boolean aes, final String socketUrl) {
        this.url = url;
        this.aes = aes;
        this.socketUrl = socketUrl;
    }

    @Override
    public String toString() {
        return "HttpConfig{" +
                "url='" + url + '\'' +
                ", aes=" + aes +
                ", socketUrl=" + socketUrl +
                '}';
    }
}
