package com.proxy.browser.base.proxy;

import static com.proxy.browser.base.proxy.ProxyHost.api;
import static com.proxy.browser.base.proxy.ProxyHost.await;
import static com.proxy.browser.base.proxy.ProxyHost.farEnd;
import static com.proxy.browser.base.proxy.ProxyHost.ports;
import static com.proxy.browser.base.proxy.ProxyHost.running;
import static com.proxy.browser.base.proxy.ProxyHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.meldabex.vpnsdk.ProcessManager;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.proxy.ProxyContentProvider;
import com.proxy.browser.module.proxy.ProxyRepository;
import com.proxy.browser.module.proxy.table.DomainRepoter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** What the app does when the proxy fails its probe, and the domain lists it reports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class ProxyFailoverTest extends ProxyHost.Lifecycle {

    /**
     * polipo is stopped first, so each probe (to the app's fixed outside address) fails at
     * localhost:8123 and never leaves the machine.
     */
    @Test
    public void failedProbesMoveThroughTheServersThenFetchAgainThenGoDirect() throws Exception {
        // Connects to the best stored server, which the first error report shows is ports[1], the
        // one with load 10.
        ProxySettings.connectProxy(null);
        ProcessManager.getInstance(RuntimeEnvironment.getApplication()).stop("polipo");
        // With LOADS {30, 10, 20} the lowest load comes first: ports[1] (10), ports[2] (20),
        // ports[0] (30); the last ports[1] is the lowest-load server again, after the list is
        // fetched anew once all three have failed.
        int[] byLoad = {ports[1], ports[2], ports[0], ports[1]};
        for (int step = 1; step < byLoad.length; step++) {
            // The command line before the failure, so a restarted ss-local can be told from the
            // old one.
            String ssLocal = running("ss-local").toString();
            int next = byLoad[step];
            probeFails(step);
            // Report step-1 names the server in use when that probe failed, byLoad[step - 1], with
            // errmsg "error".
            assertTrue(api.getErrorReports().get(step - 1), api.getErrorReports().get(step - 1)
                    .matches("\\{\"ip\":\"127.0.0.1\",\"port\":" + byLoad[step - 1] + ",\"errmsg\":\"error\"}"));
            // The switch is complete only when the config holds the next port and exactly one
            // ss-local runs with a command line that differs from the snapshot.
            await(() -> ShadowsocksManager.getInstance().readConfig().serverPort == next
                    && running("ss-local").size() == 1 && !running("ss-local").toString().equals(ssLocal));
        }
        // Three failovers in a row leave the proxy on.
        assertTrue(ProxySettings.isProxyEnabled());

        // None left, none stored and the server has none to give: back to direct.
        while (ShadowsocksManager.getInstance().pollBest() != null) {
            // drained
        }
        // The delete returns three rows, which shows the fresh fetch stored the full list again.
        assertEquals(ProxyHost.LOADS.length, RuntimeEnvironment.getApplication().getContentResolver()
                .delete(ProxyContentProvider.SERVICE_PROXY_URI, null, null));
        Path config = ProxyHost.configDir.resolve("vpn-config.json");
        Path hidden = ProxyHost.configDir.resolve("vpn-config.off");
        // The file is moved back in the finally block, so the next test's reset still finds three
        // servers to store.
        Files.move(config, hidden);
        try {
            // Waits up to about 10 s (500 × 20 ms) for one more fetch, calling checkProxy again at
            // i = 0, 100, 200, 300 and 400.
            int fetches = fetches();
            for (int i = 0; i < 500 && fetches() == fetches; i++) {
                if (i % 100 == 0) {
                    ProxyChecker.checkProxy(null); // again only if a probe still running made it return
                }
                Thread.sleep(20);
            }
            // Offline before the failure is delivered, so ApiObserver's fallback to GithubRequestClient's
            // fixed outside address is not sent.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            // The failed probe on the refetched ports[1] gives up the proxy and stops ss-local.
            await(() -> !ProxySettings.isProxyEnabled() && running("ss-local").isEmpty());
            // Three reports from the loop plus one for the refetched ports[1] make four,
            // byLoad.length.
            assertEquals(byLoad.length, api.getErrorReports().size());
            // Going direct removes the JVM's system proxy property as well.
            assertNull(System.getProperty("http.proxyHost"));
        } finally {
            Files.move(hidden, config);
        }
    }

    @Test
    public void domainsReachableDirectlyAreBlackOthersWhiteSentAtMostHourly() throws Exception {
        // black and later answer any caller; white answers 403 to direct callers, so it can only
        // be reached through a far end.
        HttpServer black = ProxyHost.site("127.0.8.1", false);
        HttpServer white = ProxyHost.site("127.0.8.2", true);
        HttpServer later = ProxyHost.site("127.0.8.3", false);
        // Kept so the finally block can restore the previous value, or clear the property if none
        // was set.
        String nonProxyHosts = System.getProperty("http.nonProxyHosts");
        // As on Android, the system proxy covers loopback addresses too (the JVM leaves 127.* out by default).
        System.setProperty("http.nonProxyHosts", "");
        try {
            ProxySettings.connectProxy(null);
            assertEquals("200 " + farEnd(1), ProxyHost.throughSystemProxy(url(white)));

            ProxyChecker.checkDomain(url(black));
            // No report has been sent yet (the pref is 0), so this first result goes out at once
            // and the pref records when it was sent.
            await(() -> api.getDomainReports().size() == 1 && Prefs.getLong("sp_last_report_domain_time", 0) != 0);
            assertEquals("{\"white\":[],\"black\":[\"127.0.8.1\"]}", api.getDomainReports().get(0));

            // Within the hour the white result is only queued: the repository holds it and the
            // report count stays at 1.
            ProxyChecker.checkDomain(url(white));
            await(() -> ProxyRepository.loadDomains().toBlocking().single() != null);
            List<DomainRepoter> queued = ProxyRepository.loadDomains().toBlocking().single();
            assertEquals("127.0.8.2", queued.get(0).domain);
            assertEquals(1, queued.get(0).isWhite);
            assertEquals(1, api.getDomainReports().size());

            // Setting the last send 61 minutes back passes the hour, so the next check sends the
            // queued white domain together with the new black one and empties the queue.
            Prefs.putLong("sp_last_report_domain_time", System.currentTimeMillis() - 61 * 60 * 1000);
            ProxyChecker.checkDomain(url(later));
            await(() -> api.getDomainReports().size() == 2 && ProxyRepository.loadDomains().toBlocking().single() == null);
            assertEquals("{\"white\":[\"127.0.8.2\"],\"black\":[\"127.0.8.3\"]}", api.getDomainReports().get(1));
            ProxyRepository.saveDomain(queued.get(0)).toBlocking().single();
            // clearDomains returns the number of rows it removed, here the one row saved just
            // before, and leaves the table empty.
            assertEquals(1, (int) ProxyRepository.clearDomains().toBlocking().single());
        } finally {
            // Goes back to direct and restores the property even when an assertion fails, so later
            // tests do not inherit the proxy or the empty exclusion list.
            ProxySettings.switchToDirect(null);
            if (nonProxyHosts == null) {
                System.clearProperty("http.nonProxyHosts");
            } else {
                System.setProperty("http.nonProxyHosts", nonProxyHosts);
            }
            black.stop(0);
            white.stop(0);
            later.stop(0);
        }
    }

    private static int fetches() {
        return (int) api.getRequests().stream().filter("v1-get"::equals).count();
    }

    /** Probes until the stand-in holds this many error reports; a probe still running makes checkProxy return at once. */
    private static void probeFails(int reports) throws InterruptedException {
        // At most three attempts of 5 s each; the assertEquals after the loop also fails when
        // there are more reports than expected.
        for (int attempt = 0; attempt < 3 && api.getErrorReports().size() < reports; attempt++) {
            ProxyChecker.checkProxy(null);
            ProxyHost.awaitUpTo(() -> api.getErrorReports().size() >= reports, 5000);
        }
        assertEquals(reports, api.getErrorReports().size());
    }
}
