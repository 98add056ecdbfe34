/*
 * Keeps the list of candidate Shadowsocks servers and controls a local ss-local process through
 * ProcessManager. fetchServers loads proxies from ProxyRepository, turns each into a
 * ShadowsocksConfig, replaces the list via setServers and then reports through ProxyCallback;
 * pollBest later takes out the lowest-load entry. start, stop and restart are synchronized and
 * first ask isRunning. start and restart also need the config file at
 * ShadowsocksConfig.configFilePath and create default ACL rules when none exist. readConfig parses
 * that same file back into a config.
 */
package com.proxy.browser.base.proxy;

import com.meldabex.vpnsdk.ProcessManager;
import com.proxy.browser.app.App;
import com.proxy.browser.base.binary.RulesFile;
import com.proxy.browser.base.binary.RulesFileHelper;
import com.proxy.browser.module.proxy.ProxyRepository;
import com.proxy.browser.module.proxy.http.request.ProxyRequestFallback;
import com.proxy.browser.module.proxy.table.ServiceProxy;

import rx.Subscriber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShadowsocksManager {

    private final String TAG = "SSManager";

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE once, on the first getInstance
     * call, and class loading makes that thread-safe.
     */
    private static class Holder {
        private static final ShadowsocksManager INSTANCE = new ShadowsocksManager();
    }

    public static ShadowsocksManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * setServers clears and refills this same list rather than assigning a new one, so the
     * reference is not replaced after construction.
     */
    private List<ShadowsocksConfig> servers = new ArrayList<>();

    private ShadowsocksManager() {
    }

    /**
     * Removes and returns the entry with the smallest load, so repeated calls hand out servers in
     * rising load order until the list is empty, then null. Ties keep the earliest index because
     * the comparison is strict; for example, loads [5, 2, 2] yield the entry at index 1 first.
     * Because of the removal, a polled server is not offered again until the next setServers.
     */
    public ShadowsocksConfig pollBest() {
        List<ShadowsocksConfig> serverList = this.servers;
        if (serverList == null || serverList.size() <= 0)
            return null;
        int minIndex = 0;
        for (int index = 1; index < serverList.size(); index++) {
            if (serverList.get(index).load < serverList.get(minIndex).load)
                minIndex = index;
        }
        ShadowsocksConfig config = serverList.get(minIndex);
        serverList.remove(minIndex);
        return config;
    }

    public void fetchServers(final ProxyCallback callback) {
        // No subscribeOn or observeOn is applied here, so the callbacks run on whatever thread
        // loadProxies emits on.
        ProxyRepository.loadProxies().subscribe(new Subscriber<List<ServiceProxy>>() {
            @Override
            public void onError(Throwable error) {
                // Any load error reports onProxyFailed; no fallback request is made on this path.
                if (callback != null) {
                    callback.onProxyFailed();
                }
            }

            // A null list falls back to ProxyRequestFallback with the same callback. An empty
            // list still fires onProxyReady, but setServers ignores it, so the previous servers
            // stay.
            @Override
            public void onNext(List<ServiceProxy> proxies) {
                if (proxies != null) {
                    // 服务器列表 Vpn 配置不为空
                    List<ShadowsocksConfig> sscList = new ArrayList<>();
                    for (int index = 0; index < proxies.size(); index++) {
                        ServiceProxy proxy = proxies.get(index);
                        // load is copied from each proxy so pollBest can rank the entries.
                        ShadowsocksConfig ssc = new ShadowsocksConfig(proxy.ip, proxy.port, proxy.password, proxy.load);
                        if (ssc != null)
                            sscList.add(ssc);
                    }
                    // getInstance returns this same singleton, so this updates the shared server
                    // list.
                    ShadowsocksManager.getInstance().setServers(sscList);
                    if (callback != null)
                        callback.onProxyReady();
                } else {
                    ProxyRequestFallback.requestVpnConfig(callback);
                }
            }

            @Override
            public void onCompleted() {
            }

        });
    }

    /**
     * Copies the entries into the existing list, so later changes to the caller's serverList do
     * not reach this manager.
     */
    public void setServers(List<ShadowsocksConfig> serverList) {
        if (serverList == null || serverList.size() <= 0)
            return;
        this.servers.clear();
        this.servers.addAll(serverList);
    }

    /**
     * Return codes: 0 when already running and no restart is asked for, 100 when the config file
     * is missing, otherwise the result of restart or of ProcessManager.start.
     */
    public synchronized int start(boolean restartIfRunning) {
        if (isRunning()) {
            if (restartIfRunning) {
                return restart();
            }
            return 0;
        }
        // The config file must exist before launch because ss-local is pointed at it with -c.
        if (!hasConfigFile())
            return 100;
        // Missing ACL rules are created first so the --acl path below names a file.
        if (!RulesFileHelper.rulesFileExists()) {
            RulesFileHelper.createDefaultRules();
        }
        return ProcessManager.getInstance(App.getAppContext()).start("ss-local"
                , "-u", "-b", "127.0.0.1", "-l", "1080", "-t", "600", "-c", ShadowsocksConfig.configFilePath, "--acl", RulesFile.rulesPath);
    }

    /**
     * Returns 0 without touching the process when it is not running.
     */
    public synchronized int stop() {
        if (!isRunning())
            return 0;
        return ProcessManager.getInstance(App.getAppContext()).stop("ss-local");
    }

    /**
     * Returns -1 when nothing is running, so restart never starts a stopped process. start(true)
     * calls this while holding the same monitor; Java monitors are reentrant, so that does not
     * deadlock.
     */
    public synchronized int restart() {
        if (!isRunning())
            return -1;
        if (!hasConfigFile())
            return 100;
        if (!RulesFileHelper.rulesFileExists()) {
            RulesFileHelper.createDefaultRules();
        }
        return ProcessManager.getInstance(App.getAppContext()).restart("ss-local",
                "-u", "-b", "127.0.0.1", "-l", "1080", "-t", "600", "-c", ShadowsocksConfig.configFilePath, "--acl", RulesFile.rulesPath);
    }

    /**
     * A checkStatus result of 0 means running; any other code counts as not running.
     */
    public boolean isRunning() {
        int status = ProcessManager.getInstance(App.getAppContext()).checkStatus("ss-local");
        return status == 0;
    }

    public boolean hasConfigFile() {
        File file = new File(ShadowsocksConfig.configFilePath);
        return file.exists();
    }

    /**
     * Only the first line is parsed, so the JSON must sit on a single line. Load is set to -1
     * because the file carries none. Returns null on a missing or empty file, an I/O error or a JSON
     * error.
     */
    public ShadowsocksConfig readConfig() {
        ShadowsocksConfig config = null;
        File file =  new File(ShadowsocksConfig.configFilePath);
        if (file.exists()) {
            try {
                InputStream inputStream = new FileInputStream(file);
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String json = bufferedReader.readLine();
                    // The stream is closed before parsing because only the first line is needed.
                    inputStream.close();
                    if (json == null) return null;
                    JSONObject jsonObject = new JSONObject(json);
                    // getString and getInt throw JSONException when a key is missing or has the
                    // wrong type, and the catch below turns that into null.
                    String server = jsonObject.getString("server");
                    int server_port = jsonObject.getInt("server_port");
                    String password = jsonObject.getString("password");
                    config = new ShadowsocksConfig(server, server_port, password, -1);
                }
            } catch (IOException | JSONException e) {
                return null;
            }
        } else {
            return null;
        }
        return config;
    }

}
