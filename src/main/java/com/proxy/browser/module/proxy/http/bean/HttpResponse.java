/*
 * Plain envelope: the result converter treats zero ret as success, and data is then parsed into T
 * by the adapter for the declared type.
 */
package com.proxy.browser.module.proxy.http.bean;

import android.support.annotation.Keep;

/**
 * 投递响应
 */
@Keep
public class HttpResponse<T> {
    /**
     * 响应状态
     */
    public int ret;
    /**
     * 响应数据
     */
    public T data;

    @Override
    public String toString() {
        return "HttpResponse{" +
                "ret=" + ret +
                ", data=" + data +
                '}';
    }
}
