/*
 * Singleton that starts, stops and restarts the external polipo process through ProcessManager,
 * and points it at the file at PolipoConfig.configPath. Before a start or restart, writeConfig
 * creates that file if it is absent, with three lines that make polipo chain to a SOCKS5 parent on
 * localhost:1080; an existing file is never rewritten. The start, stop and restart methods are
 * synchronized on the instance, so two callers cannot launch or stop the process at the same time.
 * Return codes come straight from ProcessManager, and callers in ProxySettings treat 0 as success.
 */
package com.proxy.browser.base.proxy;

import com.meldabex.vpnsdk.ProcessManager;
import com.proxy.browser.app.App;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PolipoManager {
    private final String tag = "PolipoManager";
    private List<ShadowsocksConfig> proxyList = new ArrayList<ShadowsocksConfig>();

    /**
     * Holder idiom: INSTANCE is created on the first call to getInstance, and class initialization
     * runs once, so concurrent first calls still get a single instance.
     */
    private static class SingletonHolder {
        private static final PolipoManager INSTANCE = new PolipoManager();
    }

    private PolipoManager() {
    }

    public static PolipoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns 0 without touching the process when polipo is already running and reload is false,
     * and restarts it when reload is true. Otherwise it makes sure the config exists and launches
     * polipo with -c pointing at the config file.
     */
    public synchronized int startPolipo(boolean reload) {
        if (isPolipoRunning()) {
            if (reload) {
                return restartPolipo();
            }
            return 0;
        }
        if (!configExists()) {
            writeConfig();
        }
        return ProcessManager.getInstance(App.getAppContext()).start("polipo", "-c", PolipoConfig.configPath);
    }

    public boolean isPolipoRunning() {
        // A checkStatus result of 0 is read as the process being up.
        return ProcessManager.getInstance(App.getAppContext()).checkStatus("polipo") == 0;
    }

    public boolean configExists() {
        File file = new File(PolipoConfig.configPath);
        return file.exists();
    }

    public synchronized int stopPolipo() {
        if (isPolipoRunning()) {
            return ProcessManager.getInstance(App.getAppContext()).stop("polipo");
        }

        return 0;
    }

    /**
     * Returns -1 when nothing is running, so this method never starts polipo from cold;
     * startPolipo handles that case.
     */
    public synchronized int restartPolipo() {
        if (!isPolipoRunning()) {
            return -1;
        }

        if (!configExists()) {
            writeConfig();
        }
        return ProcessManager.getInstance(App.getAppContext()).restart("polipo", "-c", PolipoConfig.configPath);
    }

    /**
     * Does nothing when the file already exists, so settings written earlier are kept; the file
     * has to be deleted before this method will regenerate it.
     */
    public void writeConfig() {
        File file = new File(PolipoConfig.configPath);
        if (file.exists()) {
            return;
        }

        FileWriter fw = null;
        try {
            fw = new FileWriter(file, false);
            // Binds polipo to loopback, and the parent entries send its traffic to the local
            // SOCKS5 proxy on port 1080.
            fw.write("proxyAddress = \"127.0.0.1\"\n");
            fw.write("socksParentProxy = \"localhost:1080\"\n");
            fw.write("socksProxyType = socks5\n");
        } catch (IOException e) {
            // A partial config is not kept, so the next start writes it again.
            file.delete();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (final IOException e) {
                    // A failed close may leave a truncated file, so the file is deleted, as it is
                    // after a failed write.
                    file.delete();
                }
            }
        }
    }
}
