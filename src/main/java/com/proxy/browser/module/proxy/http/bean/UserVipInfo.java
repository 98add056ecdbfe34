/*
 * Membership payload that getUserVipInfo returns inside HttpResponse and that
 * VipInfoCallback.onSuccess receives; Gson maps JSON keys onto these public field names, and
 * Serializable lets instances go through Java object serialization.
 */
package com.proxy.browser.module.proxy.http.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * Vip信息
 */
@Keep
public class UserVipInfo implements Serializable {
    public String from;
    /**
     * 服务过期时间
     */
    public long expire;
    public long lastTime;
    /**
     * 分享次数
     */
    public int shareCount;
    /**
     * 累计时长
     */
    public long alltime;

    @Override
    public String toString() {
        return "UserVipInfo{" +
                "from='" + from + '\'' +
                ", expire=" + expire +
                ", lastTime=" + lastTime +
                ", shareCount=" + shareCount +
                ", alltime=" + alltime +
                '}';
    }
}
