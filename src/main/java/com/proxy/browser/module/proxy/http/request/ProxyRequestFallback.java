/*
 * Fetches and stores proxy configuration and the rules file, and reports domain lists.
 * requestVpnConfig gets the config from DefaultRequestClient and is throttled to once every four
 * hours when called without a callback. fetchVpnConfig gets it from GithubRequestClient, allows
 * only one request at a time through sVpnConfigInFlight, and also points DefaultRequestClient at
 * the config's domainBack. Both paths copy domainBack onto every ServiceProxy before saving
 * through ProxyRepository. Domain reports are batched: within an hour of the last successful
 * report a new domain is queued in ProxyRepository. After that hour, the queue and the new domain
 * are sent together, and the queue is cleared when the send succeeds.
 */
package com.proxy.browser.module.proxy.http.request;

import android.text.format.DateUtils;

import com.proxy.browser.app.App;
import com.proxy.browser.base.binary.RulesFile;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.base.proxy.ProxyCallback;
import com.proxy.browser.module.proxy.ProxyRepository;
import com.proxy.browser.module.proxy.http.bean.ErrorReport;
import com.proxy.browser.module.proxy.http.bean.HttpResponse;
import com.proxy.browser.module.proxy.http.bean.ReportDomainList;
import com.proxy.browser.module.proxy.http.bean.VPNConfig;
import com.proxy.browser.module.proxy.table.DomainRepoter;
import com.proxy.browser.module.proxy.table.ServiceProxy;
import com.proxy.browser.util.NetworkUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.ResponseBody;

public class ProxyRequestFallback {
    /**
     * Set before the GitHub request starts. It is cleared on error, on completion, or after a
     * config is applied, so a second fetchVpnConfig call returns early while a request is in
     * flight.
     */
    private static boolean sVpnConfigInFlight;
    //获取配置文件
    public static void requestVpnConfig(ProxyCallback callback) {
        if (!NetworkUtils.hasActiveNetwork(App.getAppContext())) {
            return;
        }
        long lastTime = Prefs.getLong("sp_last_request_vpn_config_time", 0);
        long now = System.currentTimeMillis();
        // without a callback, request at most once every 4 hours
        if (callback == null && lastTime != 0 && now - lastTime < 4 * DateUtils.HOUR_IN_MILLIS) return;
        DefaultRequestClient.getInstance()
                .fetchVPNConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<HttpResponse<VPNConfig>>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);

                        if (callback != null) {
                            callback.onProxyFailed();
                        }
                    }

                    @Override
                    public void onNext(HttpResponse<VPNConfig> response) {
                        if (response.data == null) {
                            return;
                        }

                        // The time is stored only when data arrives, so errors and empty responses
                        // do not start the four-hour window. The value is the time the call was
                        // made, not the time the response arrived.
                        Prefs.putLong("sp_last_request_vpn_config_time", now);

                        List<ServiceProxy> proxies = response.data.getService();
                        for (ServiceProxy proxy : proxies) {
                            // Every proxy gets the same domainBack, so each saved row carries the
                            // config's fallback domain.
                            proxy.domainBack = response.data.getDomainBack();
                        }

                        // The save is started but not awaited, so onProxyReady can be delivered
                        // before the proxies are stored.
                        ProxyRepository.saveProxies(proxies)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe();

                        if (callback != null) {
                            callback.onProxyReady();
                        }
                    }
                });
    }

    public static void fetchVpnConfig() {
        if (!NetworkUtils.hasActiveNetwork(App.getAppContext())) {
            return;
        }

        if (sVpnConfigInFlight) {
            return;
        }
        sVpnConfigInFlight = true;

        GithubRequestClient.getInstance()
                .fetchVPNConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<VPNConfig>() {
                    @Override
                    public void onError(Throwable t) {
                        sVpnConfigInFlight = false;
                    }

                    @Override
                    public void onNext(VPNConfig vpnConfig) {
                        // A null config returns without clearing the flag; onCompleted clears it
                        // afterwards.
                        if (vpnConfig == null) {
                            return;
                        }

                        applyVpnConfig(vpnConfig);
                        sVpnConfigInFlight = false;
                    }

                    @Override
                    public void onCompleted() {
                        sVpnConfigInFlight = false;
                    }
                });
    }

    /**
     * Does the same as the onNext path of requestVpnConfig: copies domainBack onto each proxy and
     * saves the list. It also passes domainBack to DefaultRequestClient.setBaseUrl.
     */
    private static void applyVpnConfig(VPNConfig vpnConfig) {
        List<ServiceProxy> proxies = vpnConfig.getService();
        for (ServiceProxy proxy : proxies) {
            proxy.domainBack = vpnConfig.getDomainBack();
        }

        ProxyRepository.saveProxies(vpnConfig.getService())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
        DefaultRequestClient.getInstance().setBaseUrl(vpnConfig.getDomainBack());
    }

    //上报错误
    public static void reportError(final ErrorReport report) {
        if (!NetworkUtils.hasActiveNetwork(App.getAppContext())) {
            return;
        }

        DefaultRequestClient.getInstance()
                .reportError(report)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<HttpResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                    }

                    @Override
                    public void onNext(HttpResponse response) {
                    }
                });
    }

    //上报黑白名单
    public static void reportDomain(final DomainRepoter domain) {
        // No network check is made here. For example, with the last report at 10:00, a call at
        // 10:30 only queues the domain with saveDomain, while a call at 11:05 loads the queue and
        // sends it. A lastTime of 0 sends right away.
        long now = System.currentTimeMillis();
        long lastTime = Prefs.getLong("sp_last_report_domain_time", 0);
        //一小时上报一次
        if (lastTime == 0 || now - lastTime >= DateUtils.HOUR_IN_MILLIS) {
            ProxyRepository.loadDomains()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<DomainRepoter>>() {
                        @Override
                        public void onError(Throwable t) {

                        }

                        @Override
                        public void onNext(List<DomainRepoter> domainRepoters) {
                            // Nothing is sent when the queue is empty and no new domain was given.
                            if ((domainRepoters == null || domainRepoters.size() == 0) && domain == null) {
                                return;
                            }

                            reportDomains(domain, domainRepoters);
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        } else {
            if (domain != null) {
                ProxyRepository.saveDomain(domain)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe();
            }
        }
    }

    //上报黑白名单
    private static void reportDomains(final DomainRepoter domain, List<DomainRepoter> queuedDomains) {
        // An isWhite of 0 puts a domain on the black list; any other value puts it on the white
        // list. The new domain goes in first, then the queued ones.
        ReportDomainList reportDomains = new ReportDomainList();
        if (domain != null) {
            if (domain.isWhite == 0) {
                reportDomains.black.add(domain.domain);
            } else {
                reportDomains.white.add(domain.domain);
            }
        }
        if (queuedDomains != null && queuedDomains.size() > 0) {
            for (DomainRepoter queued : queuedDomains) {
                if (queued.isWhite == 0) {
                    reportDomains.black.add(queued.domain);
                } else {
                    reportDomains.white.add(queued.domain);
                }
            }
        }
        DefaultRequestClient.getInstance()
                .reportDomain(reportDomains)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<HttpResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        // On failure only the new domain is saved to the queue. Queued domains
                        // stay stored because clearDomains runs only on success, so they are sent
                        // again with the next report.
                        if (domain != null) {
                            ProxyRepository.saveDomain(domain)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe();
                        }
                    }

                    @Override
                    public void onNext(HttpResponse response) {
                        // The hour window starts only after a successful send, so a failed report
                        // is retried on the next call instead of waiting an hour.
                        Prefs.putLong("sp_last_report_domain_time", System.currentTimeMillis());
                        ProxyRepository.clearDomains()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(); //清空本地数据
                    }
                });
    }

    public static void requestAclFile() {
        if (!NetworkUtils.hasActiveNetwork(App.getAppContext())) {
            return;
        }
        long lastTime = Prefs.getLong("sp_last_request_acl_file_time", 0);
        long now = System.currentTimeMillis();
        // Same four-hour throttle as requestVpnConfig, with no callback exception. The time is
        // recorded only after the file is written (see saveAclFile), so a failed download is
        // retried on the next call.
        if (lastTime != 0 && now - lastTime < 4 * DateUtils.HOUR_IN_MILLIS) return;
        DefaultRequestClient.getInstance()
                .fetchAclFile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ResponseBody>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                    }

                    @Override
                    public void onNext(ResponseBody body) {
                        saveAclFile(body);
                    }
                });
    }

    /**
     * The synchronized lock covers only setting up the subscription. The file write itself runs
     * later on the io scheduler.
     */
    private static synchronized void saveAclFile(final ResponseBody body) {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean success = writeResponseToFile(body);
                if (success) {
                    Prefs.putLong("sp_last_request_acl_file_time", System.currentTimeMillis());
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private static boolean writeResponseToFile(ResponseBody body) {
        try {
            // Any existing file at rulesPath is removed first, so the file ends up holding only
            // the new body.
            File file = new File(RulesFile.rulesPath);

            if (file.exists()) {
                file.delete();
            }

            InputStream is = null;
            byte[] buf = new byte[4096];
            int len = 0;
            FileOutputStream fos = null;
            try {
                is = body.byteStream();
                fos = new FileOutputStream(file);
                // Copies the body in chunks of up to 4096 bytes until read returns -1 at the end
                // of the stream.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                // 下载完成
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // a failure while closing makes the whole download fail
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
