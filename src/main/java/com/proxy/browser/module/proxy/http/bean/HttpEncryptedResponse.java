/*
 * Encrypted envelope read first by the result converter: zero ret means success, otherwise data
 * becomes the ApiException message.
 */
package com.proxy.browser.module.proxy.http.bean;

import android.support.annotation.Keep;

/**
 * 投递加密响应
 */
@Keep
public class HttpEncryptedResponse {
    /**
     * 响应状态
     */
    public int ret;
    /**
     * 加密数据，出错时为错误描述
     */
    public String data;

    @Override
    public String toString() {
        return "{" +
                "ret=" + ret +
                ", dat='" + data + '\'' +
                '}';
    }
}
