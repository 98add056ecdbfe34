/*
 * Sends account requests through DefaultRequestClient and records their results in Prefs. Each
 * method returns at once when there is no active network. Each method runs its request on the
 * RxJava io scheduler, and all but checkEmailStatus deliver the result on the Android main thread.
 * The methods share Prefs state: the stored Google email, a pending union id in
 * sp_ohter_unicon_id, and two one-shot flags that stop reporting and binding once a response
 * arrives. A union id given to bindUser before any email is known is kept, and reportGoogleEmail
 * binds it after it stores an email.
 */
package com.proxy.browser.module.proxy.http.request;

import android.text.TextUtils;

import com.proxy.browser.app.App;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.module.proxy.http.bean.HttpResponse;
import com.proxy.browser.module.proxy.http.bean.UnionId;
import com.proxy.browser.module.proxy.http.bean.UserVipInfo;
import com.proxy.browser.util.NetworkUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountRequest {

    /**
     * A null or empty email falls back to the stored one. When a fetchUnionId response carries
     * data, sp_need_report_google_email becomes false, and every later call returns at the flag
     * check without sending a request.
     */
    public static void reportGoogleEmail(String email) {
        if (!NetworkUtils.hasActiveNetwork(App.getAppContext())) {
            return;
        }

        boolean isReport = Prefs.getBoolean("sp_need_report_google_email", true);
        if (!isReport) {
            return;
        }

        // A non-empty argument is stored before anything else, so the bindUser call below already
        // reads this new email from Prefs.
        if (TextUtils.isEmpty(email)) {
            email = Prefs.getString("sp_google_email_key");
        } else {
            // 储存邮件地址
            Prefs.putString("sp_google_email_key", email);
        }
        if (TextUtils.isEmpty(email)) {
            // 为空，返回
            return;
        }
        // Binding a pending union id is started before the union-id fetch and does not wait for
        // it; bindUser applies its own flag and network checks.
        String unionId = Prefs.getString("sp_ohter_unicon_id");
        if (!TextUtils.isEmpty(unionId)) {
            // 绑定
            bindUser(unionId);
        }

        DefaultRequestClient.getInstance()
                .fetchUnionId(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<HttpResponse<UnionId>>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                    }

                    @Override
                    public void onNext(HttpResponse<UnionId> response) {
                        super.onNext(response);
                        // A response without data leaves the report flag true, so the next call
                        // sends the request again.
                        if (response.data == null) {
                            return;
                        }

                        // The returned unionId and refUrl are kept under their own keys, apart
                        // from the pending sp_ohter_unicon_id used for binding.
                        Prefs.putString("sp_my_unicon_id", response.data.unionId);
                        Prefs.putString("sp_gp_url", response.data.refUrl);
                        Prefs.putBoolean("sp_need_report_google_email", false);
                    }
                });
    }

    /**
     * A null or empty argument falls back to the pending id in sp_ohter_unicon_id. For example, if
     * bindUser runs before any email is stored, the id is saved and no request goes out; a later
     * reportGoogleEmail call then finds it and sends the bind.
     */
    public static void bindUser(String unionId) {
        if (!NetworkUtils.hasActiveNetwork(App.getAppContext())) {
            return;
        }

        boolean isBind = Prefs.getBoolean("sp_need_bind_user", true);
        if (!isBind) {
            return;
        }

        if (TextUtils.isEmpty(unionId)) {
            unionId = Prefs.getString("sp_ohter_unicon_id");
        }
        if (TextUtils.isEmpty(unionId)) {
            // 为空，返回
            return;
        }

        String email = Prefs.getString("sp_google_email_key");
        if (TextUtils.isEmpty(email)) {
            Prefs.putString("sp_ohter_unicon_id", unionId);
            return;
        }

        DefaultRequestClient.getInstance()
                .buildUser(email, unionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<HttpResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                    }

                    @Override
                    public void onNext(HttpResponse response) {
                        super.onNext(response);

                        // The flag is cleared on any delivered response, whatever its body holds;
                        // an error leaves it true, so binding is tried again on a later call.
                        Prefs.putBoolean("sp_need_bind_user", false);
                    }
                });
    }

    public static void requestUserVip(final VipInfoCallback callback) {
        if (!NetworkUtils.hasActiveNetwork(App.getAppContext())) {
            // With no network onStart is followed by onFailure, and with no stored email only
            // onFinish is called.
            if (callback != null) {
                callback.onStart();
                callback.onFailure();
            }
            return;
        }

        // With no stored email there is nothing to query, so only onFinish is called and neither
        // onStart nor onFailure.
        String email = Prefs.getString("sp_google_email_key");
        if (TextUtils.isEmpty(email)) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }

        DefaultRequestClient.getInstance()
                .fetchUserVipInfo(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<HttpResponse<UserVipInfo>>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onNext(HttpResponse<UserVipInfo> response) {
                        super.onNext(response);
                        // A response without data calls neither onSuccess nor onFailure, so the
                        // callback gets no result in that case.
                        if (response.data == null) {
                            return;
                        }

                        if (callback != null) {
                            callback.onSuccess(response.data);
                        }
                    }
                });
    }

    public static void checkEmailStatus() {
        if (!NetworkUtils.hasActiveNetwork(App.getAppContext())) {
            return;
        }

        String email = Prefs.getString("sp_google_email_key");
        if (TextUtils.isEmpty(email)) {
            return;
        }

        // There is no observeOn here, so the ApiObserver callbacks run on the io thread, and
        // onNext only hands the response to ApiObserver.
        DefaultRequestClient.getInstance()
                .login(email)
                .subscribeOn(Schedulers.io())
                .subscribe(new ApiObserver<HttpResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                    }

                    @Override
                    public void onNext(HttpResponse response) {
                        super.onNext(response);
                    }
                });
    }
}
