/*
 * Runs the real ss-local and polipo processes under the app. ProxyHost, whose Lifecycle this class
 * extends, supplies test servers and their ports, the running processes by pid and command line,
 * and requests through the system proxy. Starting MainActivity should enable the proxy through the
 * server at ports[1]. A connectivity broadcast should restart only what is running, and three page
 * errors should start both processes. Status, restart and stop should act on real processes,
 * including an ss-local started outside the app.
 */
package com.proxy.browser.base.proxy;

import static com.proxy.browser.base.proxy.ProxyHost.farEnd;
import static com.proxy.browser.base.proxy.ProxyHost.ports;
import static com.proxy.browser.base.proxy.ProxyHost.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.browser.android.mobile.web.fast.magic.R;
import com.meldabex.vpnsdk.ProcessManager;
import com.proxy.browser.base.binary.RulesFile;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.web.PageInfoManager;
import com.proxy.browser.ui.main.MainActivity;
import com.proxy.browser.ui.main.view.BrowserContainerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Map;

/** ss-local and polipo as the app runs them: connect, connectivity changes, page errors, status and stop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class ProxyEngineTest extends ProxyHost.Lifecycle {

    @Test
    public void mainActivityConnectsThroughTheLowestLoadServer() throws Exception {
        // setup() takes MainActivity through create, start and resume, which is expected to bring
        // the proxy up.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(ProxySettings.isProxyEnabled());
        // The JVM-wide proxy properties are expected to point at localhost:8123.
        assertEquals("localhost:8123", System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        assertEquals(ports[1], ShadowsocksManager.getInstance().readConfig().serverPort);
        // only() fails unless exactly one ss-local is running.
        String ssLocal = only(running("ss-local"));
        // The ss-local command line must hold local port 1080, -t 600, the config file path and
        // the rules file as --acl.
        assertTrue(ssLocal, ssLocal.contains("-l 1080 -t 600 -c " + ShadowsocksConfig.configFilePath + " --acl " + RulesFile.rulesPath));
        HttpServer site = ProxyHost.site("127.0.0.1", false);
        try {
            // A request through the system proxy to a local site is expected to answer 200 tagged
            // with farEnd(1), the far end at ports[1].
            assertEquals("200 " + farEnd(1), ProxyHost.throughSystemProxy(ProxyHost.url(site)));
        } finally {
            // A delay of 0 closes the site at once, even when the request fails.
            site.stop(0);
        }
        assertTrue(only(running("polipo")).contains(" privoxy --no-daemon "));
    }

    @Test
    public void connectivityBroadcastRestartsWhatRunsOnly() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Marks Wi-Fi as connected, so the connectivity broadcasts below see a network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Each entry is pid plus command line, so a restarted process gives a different string
        // through its new pid.
        String ssLocal = only(running("ss-local"));
        String polipo = only(running("polipo"));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The assignment inside the assertion keeps the new ss-local entry for the comparison
        // after the second broadcast.
        assertNotEquals(ssLocal, ssLocal = only(running("ss-local")));
        assertNotEquals(polipo, only(running("polipo")));

        // With polipo stopped, the next broadcast must restart ss-local but leave polipo off.
        ProcessManager.getInstance(app).stop("polipo");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotEquals(ssLocal, only(running("ss-local")));
        assertTrue(running("polipo").isEmpty());
    }

    @Test
    public void threePageErrorsStartTheServices() {
        // PageInfoManager's pages are cleared before the activity is built, so the tab read below
        // is one this activity opened.
        PageInfoManager.getInstance().clearIncognitoViews();
        PageInfoManager.getInstance().clearAll();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Direct mode stops both processes, checked on the next line.
        ProxySettings.switchToDirect(null);
        assertTrue(running("ss-local").isEmpty() && running("polipo").isEmpty());
        // Offline: the probe after the start (to the app's fixed outside address) is not sent.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The first child of R.id.cl is taken as the tab, and its R.id.hf container as the holder
        // of the WebView.
        BrowserContainerView tab = (BrowserContainerView) ((ViewGroup) main.findViewById(R.id.cl)).getChildAt(0);
        String url = "http://127.0.0.1:" + ports[0] + "/";
        tab.openUrl(url);
        WebView web = (WebView) ((ViewGroup) tab.findViewById(R.id.hf)).getChildAt(0);
        // The WebViewClient the app installed, taken from the shadow, so load errors can be fed in
        // by hand.
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timed out", url);
        client.onReceivedError(web, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "handshake", url);
        // After the third error of different kinds on the same url, each process is expected to be
        // running exactly once.
        assertEquals(1, running("ss-local").size());
        assertEquals(1, running("polipo").size());
    }

    @Test
    public void statusRestartAndStopActOnTheRealProcesses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProcessManager processes = ProcessManager.getInstance(app);
        // connectProxy starts both processes; checkStatus is expected to report 0 for a running
        // one.
        ProxySettings.connectProxy(null);
        assertEquals(0, processes.checkStatus("ss-local"));
        assertEquals(0, processes.checkStatus("polipo"));
        // One that ends on its own is seen as stopped and started again.
        ProcessHandle.of(running("ss-local").keySet().iterator().next()).get().destroy();
        // Polls until checkStatus reports -1, the value for a stopped process.
        ProxyHost.await(() -> processes.checkStatus("ss-local") == -1);
        assertEquals(0, ShadowsocksManager.getInstance().start(false));
        String ssLocal = only(running("ss-local"));
        // restart must leave a different ss-local, seen through its new pid.
        assertEquals(0, ShadowsocksManager.getInstance().restart());
        assertNotEquals(ssLocal, only(running("ss-local")));

        ProxySettings.switchToDirect(null);
        assertTrue(running("ss-local").isEmpty() && running("polipo").isEmpty());
        assertEquals(-1, processes.checkStatus("ss-local"));
        assertEquals(-1, processes.checkStatus("polipo"));
        assertFalse(ProxySettings.isProxyEnabled());
        // Direct mode is expected to clear the http.proxyHost property as well.
        assertNull(System.getProperty("http.proxyHost"));

        // One left by an earlier app process is found in /proc and killed through JniHelper.
        Process left = new ProcessBuilder(app.getApplicationInfo().nativeLibraryDir + "/ss-local", "-s", "127.0.0.1",
                "-p", "" + ports[0], "-k", "pass-0", "-m", "aes-256-cfb", "-l", "" + ProxyHost.freePort()).start();
        try {
            // The process started outside ProcessManager is still expected to be found as running.
            assertEquals(0, processes.checkStatus("ss-local"));
            assertEquals(0, processes.stop("ss-local"));
            // 128 + 9 is the exit value Java reports for a process ended by signal 9.
            assertEquals(128 + 9, left.waitFor());
            assertEquals(-1, processes.checkStatus("ss-local"));
        } finally {
            // destroyForcibly in finally ends the process even when an assertion above fails.
            left.destroyForcibly().waitFor();
        }
    }

    /** The one command line found, with its pid in front. */
    private static String only(Map<Long, String> found) {
        // The map as message shows every match when the count is not one.
        assertEquals(found.toString(), 1, found.size());
        Map.Entry<Long, String> entry = found.entrySet().iterator().next();
        // Pid first, then command line, so a restarted process with the same arguments still
        // compares different.
        return entry.getKey() + " " + entry.getValue();
    }
}
