package com.proxy.browser.base.proxy;

public interface ProxyCallback {
	/**
	 * Callback that is called once proxy servers are fetched successfully.
	 */
	public void onProxyReady();

	/**
	 * Callback that is called once proxy server fetch failure.
	 */
	public void onProxyFailed();
}
