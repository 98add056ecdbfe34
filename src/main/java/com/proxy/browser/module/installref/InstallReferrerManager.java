/*
 * Reads the Play Store install referrer and passes it to AccountRequest.bindUser. The lazily
 * created singleton opens an InstallReferrerClient on the app context, and the outcome arrives
 * later on the listener. A successful connection sends the referrer string from the service. A
 * remote failure, an unavailable service, an unsupported feature or an empty referrer falls back
 * to the value saved under the install_receive_referrer preference. Nothing is sent when both
 * values are empty.
 */
package com.proxy.browser.module.installref;

import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.proxy.browser.app.App;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.module.proxy.http.request.AccountRequest;

/**
 * 安装来源追踪：通过GooglePlay注册传递过来的渠道参数
 */
public class InstallReferrerManager {
        public static final String logTag = "a";
        private static InstallReferrerManager instance;

        /**
         * Because the method is synchronized, concurrent first calls share one instance.
         */
        public static synchronized InstallReferrerManager getInstance() {
        if (instance == null) {
            instance = new InstallReferrerManager();
            }
        return instance;
            }

    private InstallReferrerManager() {
        }


        /**
         * Returns at once without a result, and the client is ended inside the callback, so each
         * call opens and closes its own connection.
         */
        public void startReferrerTracking() {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(App.getAppContext())
        .build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Response codes other than the three handled here send nothing. Every outcome
                // ends the connection.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            // The referrer is read here, while the client is still connected,
                            // before endConnection runs below.
                            handleReferrerDetails(client.getInstallReferrer());
                        } catch (RemoteException e) {
                            ThrowableExtension.printStackTrace(e);
                            useStoredReferrer();
                        }
                    break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection could not be established.
                        useStoredReferrer();
                    break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        useStoredReferrer();
                    break;
                    }
                client.endConnection();
            }
            @Override
            public void onInstallReferrerServiceDisconnected() {
                    }
            });
            }

    /**
     * A null response sends nothing, while an empty referrer string falls back to the stored
     * value.
     */
    private void handleReferrerDetails(ReferrerDetails response) {
        if (response != null) {
            String referrerUrl = response.getInstallReferrer();
            if (!TextUtils.isEmpty(referrerUrl)) {
                sendReferrer(referrerUrl);
                } else {
                useStoredReferrer();
                    }
            }
            }

    private void useStoredReferrer() {
        String referrer = Prefs.getString("install_receive_referrer");
        sendReferrer(referrer);
            }

    /**
     * TextUtils.isEmpty covers both null and empty strings, so bindUser is only called with text.
     */
    private void sendReferrer(String referrer) {
        if (!TextUtils.isEmpty(referrer)) {
            // 绑定渠道
            AccountRequest.bindUser(referrer);
            }
            }

        }
