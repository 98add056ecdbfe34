/*
 * Runs background network probes. One probe checks that the local HTTP proxy on localhost:8123 can
 * reach a fixed HTTPS URL. When it fails, the probe reports the current server, moves to the next
 * queued server or fetches a fresh list, and falls back to a direct connection if the fetch fails.
 * The other probe tries a page's host directly first. If that fails, it tries again with the
 * default proxy selection, which follows the proxy properties ProxySettings may set, and reports
 * the host with isWhite 0 or 1. The checking flag keeps at most one proxy probe in flight, and the
 * domains list records hosts already probed.
 */
package com.proxy.browser.base.proxy;

import com.proxy.browser.app.App;
import com.proxy.browser.module.proxy.http.bean.ErrorReport;
import com.proxy.browser.module.proxy.http.request.ProxyRequestFallback;
import com.proxy.browser.module.proxy.table.DomainRepoter;
import com.proxy.browser.util.NetworkUtils;
import com.proxy.browser.view.BrowserTab;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyChecker {
	/**
	 * Counts proxy probe failures; it is reset to 0 after a success or once a failure has been
	 * handled.
	 */
	private static int failureCount = 0;
	/**
	 * Set under the class lock in checkProxy and cleared by the probe thread when it finishes; it
	 * is volatile so the next caller sees the clear.
	 */
	private static volatile boolean checking = false;
	private static boolean initialized = false;
	/**
	 * Hosts already probed by checkDomain; the list is synchronized because probe threads remove
	 * entries while callers add them.
	 */
	private static List<String> domains = Collections.synchronizedList(new ArrayList<String>());


	/**
	 * Does nothing when offline or while a probe is still running, so calls made during a pending
	 * check are dropped.
	 */
	public static void checkProxy(BrowserTab tab) {
		if (!NetworkUtils.isConnected(App.getAppContext())) {
			return;
		}
		// The test and the set happen under one lock, so two callers cannot both see checking as
		// false and start two probes.
		synchronized (ProxyChecker.class) {
			if (checking) {
				return;
			}
			checking = true;
		}
		probeProxy(tab);
	}

	private static void probeProxy(final BrowserTab tab) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL("https", "www.google.com", "/generate_204");
					// The request goes through the local HTTP proxy, so a good status means the
					// whole local chain out to the remote server works.
					HttpURLConnection conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 8123)));
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(5000);
					int code = conn.getResponseCode();
					conn.disconnect();
					// Any status from 100 to 399 counts as success, for example 204 or a 301
					// redirect, while 404 or 503 count as failure.
					if (code < 100 || code >= 400) {
						handleProbeFailure(tab);
					} else {
						failureCount = 0;
					}
				} catch (MalformedURLException e) {
				} catch (IOException e) {
					handleProbeFailure(tab);
				} catch (Exception e) {
				}
				// Reached after each caught outcome, which lets the next checkProxy call start a
				// new probe.
				checking = false;
			}
		}).start();
	}

	/**
	 * Reports the server in the current config file as failing, then writes and restarts with the
	 * next best server from ShadowsocksManager. When no server is queued, it fetches a new list
	 * and starts with the best entry, or switches the tab to a direct connection if the fetch
	 * fails.
	 */
	private static void handleProbeFailure(final BrowserTab tab) {
		failureCount++;
		if (failureCount >= 1) {

			ShadowsocksConfig config = ShadowsocksManager.getInstance().readConfig();
			if(config != null){
				ErrorReport error = new ErrorReport();
				error.setIp(config.server);
				error.setPort(config.serverPort);
				error.setErrmsg("error");//服务连接检测错误
				ProxyRequestFallback.reportError(error);
			}
			config = ShadowsocksManager.getInstance().pollBest();
			if (config != null) {
				ProxySettings.writeShadowsocksConfig(config);
				ShadowsocksManager.getInstance().restart();
			} else {
				ShadowsocksManager.getInstance().fetchServers(new ProxyCallback() {
					@Override
					public void onProxyReady() {
						ShadowsocksConfig config = ShadowsocksManager.getInstance().pollBest();
						ProxySettings.writeShadowsocksConfig(config);
						ShadowsocksManager.getInstance().start(true);
					}
					
					@Override
					public void onProxyFailed() {
						ProxySettings.switchToDirect(tab);
					}
				});

			}

			// Resets the count so the next failure starts from zero again.
			failureCount = 0;
		} else {
			probeProxy(tab);
		}
	}

	/**
	 * Skips hosts that were seen before; otherwise it records the host and starts a direct probe
	 * thread. When more than 5000 hosts are stored, 1000 removals are made first.
	 */
	public static void checkDomain(String urlString){
		if (!NetworkUtils.isConnected(App.getAppContext())) {
			return;
		}

		String host = ProxySettings.extractHost(urlString);
		if(host != null && domains.contains(host)) return;
		if(domains.size() > 5000){
			for(int i=0;i<1000;i++){
				domains.remove(i);
			}
		}
		domains.add(host);
		probeDomain(urlString);
	}

	private static void probeDomain(final String urlString){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(urlString);
					// NO_PROXY bypasses both the local proxy and any proxy system properties, so
					// this tests plain reachability.
					HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
					conn.setUseCaches(false);
					// With 1-second timeouts, a host that answers slowly over the direct route
					// counts as failing, because a timeout throws IOException and leads to
					// reportWhiteDomain.
					conn.setReadTimeout(1000);
					conn.setConnectTimeout(1000);
					int code = conn.getResponseCode();
					conn.disconnect();
					if (code < 100 || code >= 400) {
						reportWhiteDomain(urlString);
					} else {
						DomainRepoter reporter = new DomainRepoter();
						reporter.domain = ProxySettings.extractHost(urlString);
						reporter.isWhite = 0;
						ProxyRequestFallback.reportDomain(reporter);
					}
				} catch (MalformedURLException e) {
				} catch (IOException e) {
					reportWhiteDomain(urlString);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * A second probe without Proxy.NO_PROXY, so it uses the default proxy selection. On success it
	 * reports the host with isWhite 1; on failure it drops the host from domains so a later visit
	 * probes it again.
	 */
	private static void reportWhiteDomain(final String urlString){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setUseCaches(false);
					conn.setReadTimeout(1000);
					conn.setConnectTimeout(1000);
					int code = conn.getResponseCode();
					conn.disconnect();
					if (code < 100 || code >= 400) {
						domains.remove(ProxySettings.extractHost(urlString));
					} else {
						DomainRepoter reporter = new DomainRepoter();
						reporter.domain = ProxySettings.extractHost(urlString);
						reporter.isWhite = 1;
						ProxyRequestFallback.reportDomain(reporter);
					}
				} catch (MalformedURLException e) {
				} catch (IOException e) {
					domains.remove(ProxySettings.extractHost(urlString));
				}
			}
		}).start();
	}
}
