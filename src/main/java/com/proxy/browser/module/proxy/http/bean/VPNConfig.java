/*
 * Server configuration: a list of ServiceProxy entries and a domainBack string, which Gson fills
 * through the private fields. DefaultApiService receives it wrapped in HttpResponse, while the
 * Github and Bitbucket backup services read it bare; @Keep stops shrinking from renaming the
 * fields that the JSON keys map to.
 */
package com.proxy.browser.module.proxy.http.bean;

import android.support.annotation.Keep;

import com.proxy.browser.module.proxy.table.ServiceProxy;

import java.util.List;

/**
 * 服务器配置
 */
@Keep
public class VPNConfig {
    private List<ServiceProxy> service;
    private String domainBack;

    public List<ServiceProxy> getService() {
        return service;
    }

    public void setService(List<ServiceProxy> service) {
        this.service = service;
    }

    public String getDomainBack() {
        return domainBack;
    }

    public void setDomainBack(String domainBack) {
        this.domainBack = domainBack;
    }

    @Override
    public String toString() {
        return "VPNConfig{" +
                "service=" + service +
                ", domainBack='" + domainBack + '\'' +
                '}';
    }
}
