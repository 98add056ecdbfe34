/*
 * Holds one failure report: server address, port and message. With setters only, its values leave
 * the object through reflective serialization, and @Keep keeps those field names.
 */
package com.proxy.browser.module.proxy.http.bean;

import android.support.annotation.Keep;

/**
 * 错误上报，Gson序列化后投递到 v1-errreporting
 */
@Keep
public class ErrorReport {
    /**
     * 出错的服务器地址
     */
    private String ip;
    /**
     * 出错的服务器端口
     */
    private int port;
    /**
     * 错误描述
     */
    private String errmsg;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
