/*
 * Payload of getUnionId, filled by Gson field by field; @Keep preserves the field names that the
 * JSON mapping depends on.
 */
package com.proxy.browser.module.proxy.http.bean;

import android.support.annotation.Keep;

/**
 * 联合标识
 */
@Keep
public class UnionId {

    public String unionId;

    public String refUrl;

    @Override
    public String toString() {
        return "UnionId{" +
                "unionId='" + unionId + '\'' +
                ", refUrl='" + refUrl + '\'' +
                '}';
    }
}
