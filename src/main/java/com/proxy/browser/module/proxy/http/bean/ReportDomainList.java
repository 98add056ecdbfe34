/*
 * Domain report body that Gson serializes as {"white":[...],"black":[...]} for reportDomain.
 */
package com.proxy.browser.module.proxy.http.bean;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * 上报域名列表
 */
@Keep
public class ReportDomainList {
    /**
     * 白名单
     */
    public List<String> white;
    /**
     * 黑名单
     */
    public List<String> black;

    /**
     * Both lists start empty, so callers can add entries to a fresh instance straight away.
     */
    public ReportDomainList() {
        white = new ArrayList<>();
        black = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "ReportDomainList{" +
                "white=" + white +
                ", black=" + black +
                '}';
    }
}
