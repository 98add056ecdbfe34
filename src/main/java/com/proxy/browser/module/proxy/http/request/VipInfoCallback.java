/*
 * Listener with start, success, failure and finish hooks; the success hook carries the fetched
 * UserVipInfo.
 */
package com.proxy.browser.module.proxy.http.request;

import com.proxy.browser.module.proxy.http.bean.UserVipInfo;

public interface VipInfoCallback {
    void onSuccess(UserVipInfo userVipInfo);

    void onStart();

    void onFailure();

    void onFinish();
}
