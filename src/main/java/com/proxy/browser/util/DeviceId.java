/*
 * Returns a device id kept in Prefs, generating a lowercase 32-character hex UUID the first time
 * and reusing it afterwards.
 */
package com.proxy.browser.util;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.proxy.browser.base.prefs.Prefs;

import java.util.UUID;

public class DeviceId {

    private static String generateUuid() {
        String uuid = null;
        try {
            uuid = UUID.randomUUID().toString();
            // Removing the dashes turns the 36-character UUID form into 32 hex characters.
            uuid = uuid.replaceAll("-", "").replace(":", "").toLowerCase();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return uuid;
    }

    /**
     * synchronized so that two first calls cannot each store a different id.
     */
    public synchronized static String getDeviceId() {
        String deviceId = Prefs.getString("base_device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = generateUuid();

            Prefs.putString("base_device_id", deviceId);
        }

        return deviceId;
    }
}
