/*
 * Lazily created singleton client for the main server that wraps DefaultApiService. The base
 * constructor reads the base URL from Prefs and builds config and Retrofit, and only then is the
 * service proxy created from that Retrofit. The converters read isEncrypted from this same
 * instance, so its config decides whether bodies are encoded and responses decoded. Each request
 * method turns its arguments into a JSON string and returns the service Observable without
 * subscribing to it.
 */
package com.proxy.browser.module.proxy.http.request;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.module.proxy.http.bean.ErrorReport;
import com.proxy.browser.module.proxy.http.bean.HttpResponse;
import com.proxy.browser.module.proxy.http.bean.ReportDomainList;
import com.proxy.browser.module.proxy.http.bean.UnionId;
import com.proxy.browser.module.proxy.http.bean.UserVipInfo;
import com.proxy.browser.module.proxy.http.bean.VPNConfig;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * 默认投递源
 */
public class DefaultRequestClient extends BaseRequestClient {
    private DefaultApiService apiService;
    private Gson gson;


    private DefaultRequestClient() {
        super();
        // apiService depends on the retrofit that the base constructor has just built.
        apiService = retrofit.create(DefaultApiService.class);
        gson = new Gson();
    }

    public void setBaseUrl(String url) {
        // The URL is stored first because getBaseUrl reads it back from Prefs. The config,
        // Retrofit and service are then rebuilt in order, each from the one before. Observables
        // obtained before the change stay bound to the old Retrofit.
        Prefs.putString("sp_server_url", url);
        config = createConfig(getBaseUrl());
        retrofit = RetrofitFactory.createRetrofit(config.url, getTimeout(), usesEncryption());
        apiService = retrofit.create(DefaultApiService.class);
    }

    public static DefaultRequestClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected int getTimeout() {
        return 15;
    }

    @Override
    protected boolean usesEncryption() {
        // This value only goes to RetrofitFactory.createRetrofit; it does not affect isEncrypted.
        return false;
    }

    @Override
    protected String getBaseUrl() {
        return Prefs.getString("sp_server_url", "https://api.vpn-server.example/");
    }

    /**
     * 是否是加密消息
     *
     * @return True: 加密消息
     */
    public boolean isEncrypted() {
        // config.aes comes from the base createConfig, which always sets it to true, so this
        // returns true unless createConfig is overridden.
        return config.aes;
    }

    public Observable<HttpResponse<VPNConfig>> fetchVPNConfig() {
        return apiService.getVPNConfig();
    }

    public Observable<HttpResponse> reportError(ErrorReport errorReport) {
        return apiService.reportError(gson.toJson(errorReport));
    }

    public Observable<HttpResponse> reportDomain(ReportDomainList domainList) {
        return apiService.reportDomain(gson.toJson(domainList));
    }

    public Observable<ResponseBody> fetchAclFile() {
        return apiService.getAclFile();
    }

    /**
     * Body example: email x gives {"email":"x"}. A JSONException is only printed, and the request
     * still goes out with whatever had been put; the other email methods follow the same pattern.
     */
    public Observable<HttpResponse<UnionId>> fetchUnionId(String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return apiService.getUnionId(jsonObject.toString());
    }


    public Observable<HttpResponse> buildUser(String email, String from) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("from", from);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return apiService.buildUser(jsonObject.toString());
    }

    public Observable<HttpResponse<UserVipInfo>> fetchUserVipInfo(String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return apiService.getUserVipInfo(jsonObject.toString());
    }

    public Observable<HttpResponse> login(String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return apiService.login(jsonObject.toString());
    }

    private static final class SingletonHolder {
        /**
         * Class initialisation creates this once, on the first getInstance call, so Prefs must be
         * usable by then.
         */
        private static DefaultRequestClient INSTANCE = new DefaultRequestClient();
    }
}
