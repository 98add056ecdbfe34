/*
 * Routes the app's web traffic through a local proxy chain and back to direct. connectProxy brings
 * the chain up in order: it picks a queued server (fetching a list if none is queued), writes that
 * server's JSON config, starts ShadowsocksManager, starts polipo, and then points the WebView or
 * the process at localhost:8123. switchToDirect takes the chain down in the reverse order. The
 * proxy is applied through reflection into platform internals, with a different path for each API
 * level range, and proxyEnabled records whether the last set or clear call succeeded. The class
 * also extracts hosts from URLs for ProxyChecker.
 */
package com.proxy.browser.base.proxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.os.Build;
import android.util.ArrayMap;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.meldabex.vpnsdk.ProcessManager;
import com.proxy.browser.app.App;
import com.proxy.browser.view.BrowserTab;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.HttpHost;

public class ProxySettings {
	// set once setSystemProxy succeeds, cleared by clearSystemProxy
	private static boolean proxyEnabled = false;

	public static boolean isProxyEnabled() {
		return proxyEnabled;
	}

	/**
	 * Chooses the technique by SDK level, and only the path for API 19 and above ignores the
	 * WebView and uses appClassName instead. A failure leaves proxyEnabled unchanged.
	 */
	public static boolean setSystemProxy(WebView ctx, String host, int port, String appClassName) {
		
		boolean result = false;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			result = setProxyViaNetworkQueue(ctx, host, port);
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			result = setProxyViaBridge(ctx, host, port);
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			result = setProxyViaWebViewClassic(ctx, host, port);
		} else {
			result = setProxyViaActivityThread(host, port, appClassName);
		}

		if (result) {
			proxyEnabled = true;
		}
		return result;
	}

	/**
	 * Mirrors setSystemProxy. On API 13 and below nothing is reverted, yet the method returns true
	 * and clears proxyEnabled.
	 */
	public static boolean clearSystemProxy(WebView ctx, String appClassName) {
		
		boolean result = false;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			result = true;
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			result = clearProxyViaBridge(ctx);
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			result = clearProxyViaWebViewClassic(ctx);
		} else {
			result = clearProxyViaActivityThread(appClassName);
		}

		if (result) {
			proxyEnabled = false;
		}
		return result;
	}
	
	public static String extractHost(String url) {
		String u = url.toLowerCase(Locale.getDefault());
		int slash = u.indexOf('/', 8);
		if (slash!=-1) u = u.substring(0, slash);
		URI uri = null;
		try {
			uri = new URI(u);
			String host = uri.getHost();
			return host == null? u : (host.startsWith("www.") ? host.substring(4) : host);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * set proxy for API level 13 and below
	 */
	private static boolean setProxyViaNetworkQueue(WebView context, String host, int port) {
		// Written into the request queue's mProxyHost field.
		HttpHost proxyServer = new HttpHost(host, port);
		try {
			Class n = null;
			n = Class.forName("android.webkit.Network");
			if (n == null) {
				return false;
			}
			Method method = n.getMethod("getInstance", Context.class);
			// getInstance is static, so invoke ignores the class object passed as the receiver.
			Object network = method.invoke(n, context.getContext());
			if (network == null) {
				return false;
			}

			Field f = n.getDeclaredField("mRequestQueue");
			Object requestQueue = readField(f, network);

			if (requestQueue == null) {
				return false;
			}
			f = Class.forName("android.net.http.RequestQueue").getDeclaredField("mProxyHost");

			// The field's accessible flag is restored afterwards. An exception inside the inner
			// try is swallowed, so the method returns true in that case.
			boolean accessibility = f.isAccessible();
			try {
				f.setAccessible(true);
				f.set(requestQueue, proxyServer);
			} catch (Exception ex) {

			} finally {
				f.setAccessible(accessibility);
			}
		} catch (Exception ex) {
			return false;
		}
		return true;

	}

	/**
	 * set proxy for API level 14-15
	 */
	private static boolean setProxyViaBridge(WebView context, String host, int port) {
		// Walks from WebView.mWebViewCore to WebViewCore.mBrowserFrame to
		// BrowserFrame.sJavaBridge, then calls updateProxy with a ProxyProperties built from host,
		// port and a null third argument. Any reflective exception makes the method return false.
		String k = "android.webkit.JWebCoreJavaBridge";
		try {
			Class<?> jWebCoreJavaBridgeClass = Class.forName(k);
			Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

			Method updateProxyInstanceMethod = jWebCoreJavaBridgeClass.getDeclaredMethod("updateProxy",
			        new Class[] { proxyPropertiesClass });

			String newproxy = null;

			Object webViewInstance = context;
			Class<?> webViewClass = Class.forName("android.webkit.WebView");
			Field f = webViewClass.getDeclaredField("mWebViewCore");
			Object webViewCInstance = readField(f, webViewInstance);

			Class<?> webViewCClass = Class.forName("android.webkit.WebViewCore");
			f = webViewCClass.getDeclaredField("mBrowserFrame");
			Object mBlrowserFrameInstance = readField(f, webViewCInstance);

			Class<?> mBlrowserFrameClass = Class.forName("android.webkit.BrowserFrame");

			f = mBlrowserFrameClass.getDeclaredField("sJavaBridge");
			// sJavaBridge is static, so Field.get ignores the frame instance passed for it.
			Object sJavaBridgeInstance = readField(f, mBlrowserFrameInstance);

			Class<?> proxyProperties2Class = Class.forName("android.net.ProxyProperties");
			Constructor<?> proxyPropertiesConstructor = proxyProperties2Class.getConstructor(String.class, int.class,
			        String.class);

			Object proxyPropertiesInstance = proxyPropertiesConstructor.newInstance(
			        new Object[] { host, port, newproxy });

			updateProxyInstanceMethod.invoke(sJavaBridgeInstance, new Object[] { proxyPropertiesInstance });

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * disable proxy for API level 14-15
	 */
	private static boolean clearProxyViaBridge(WebView context) {
		String k = "android.webkit.JWebCoreJavaBridge";
		try {
			Class<?> jWebCoreJavaBridgeClass = Class.forName(k);
			Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

			Method updateProxyInstanceMethod = jWebCoreJavaBridgeClass.getDeclaredMethod("updateProxy",
			        new Class[] { proxyPropertiesClass });

			Object webViewInstance = context;
			Class<?> webViewClass = Class.forName("android.webkit.WebView");
			Field f = webViewClass.getDeclaredField("mWebViewCore");
			Object webViewCInstance = readField(f, webViewInstance);

			Class<?> webViewCClass = Class.forName("android.webkit.WebViewCore");
			f = webViewCClass.getDeclaredField("mBrowserFrame");
			Object mBlrowserFrameInstance = readField(f, webViewCInstance);

			Class<?> mBlrowserFrameClass = Class.forName("android.webkit.BrowserFrame");
			f = mBlrowserFrameClass.getDeclaredField("sJavaBridge");
			Object sJavaBridgeInstance = readField(f, mBlrowserFrameInstance);

			Class<?> proxyProperties2Class = Class.forName("android.net.ProxyProperties");
			Constructor<?> proxyPropertiesConstructor = proxyProperties2Class.getConstructor(String.class, int.class,
			        String.class);

			// updateProxy receives null in place of a ProxyProperties object.
			updateProxyInstanceMethod.invoke(sJavaBridgeInstance, new Object[] { null });

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * set proxy for API level 16-18
	 */
	private static boolean setProxyViaWebViewClassic(WebView context, String host, int port) {
		String k = "android.webkit.JWebCoreJavaBridge";
		try {
			// Follows the same chain as the bridge path, except that the core field is read from
			// the WebViewClassic object that fromWebView returns for the given WebView.
			Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
			Method fromWebViewInstanceMethod = webViewClassicClass.getDeclaredMethod("fromWebView",
			        new Class[] { Class.forName("android.webkit.WebView") });
			Object webViewClassicInstance = fromWebViewInstanceMethod.invoke(webViewClassicClass, context);
			
			Field f = Class.forName("android.webkit.WebViewClassic").getDeclaredField("mWebViewCore");
			Object webViewCInstance = readField(f, webViewClassicInstance);

			Class<?> webViewCClass = Class.forName("android.webkit.WebViewCore");
			f = webViewCClass.getDeclaredField("mBrowserFrame");
			Object mBlrowserFrameInstance = readField(f, webViewCInstance);

			Class<?> mBlrowserFrameClass = Class.forName("android.webkit.BrowserFrame");

			f = mBlrowserFrameClass.getDeclaredField("sJavaBridge");
			Object sJavaBridgeInstance = readField(f, mBlrowserFrameInstance);
			
			Class<?> proxyProperties2Class = Class.forName("android.net.ProxyProperties");
			Constructor<?> proxyPropertiesConstructor = proxyProperties2Class.getConstructor(String.class, int.class,
			        String.class);

			String newproxy = null;
			Class<?> jWebCoreJavaBridgeClass = Class.forName(k);
			Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

			Method updateProxyInstanceMethod = jWebCoreJavaBridgeClass.getDeclaredMethod("updateProxy",
			        new Class[] { proxyPropertiesClass });

			Object proxyPropertiesInstance = proxyPropertiesConstructor.newInstance(
			        new Object[] { host, port, newproxy });

			updateProxyInstanceMethod.invoke(sJavaBridgeInstance, new Object[] { proxyPropertiesInstance });

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * disable proxy for API level 16-18
	 */
	private static boolean clearProxyViaWebViewClassic(WebView context) {
		String k = "android.webkit.JWebCoreJavaBridge";
		try {

			Class<?> webViewClassic = Class.forName("android.webkit.WebViewClassic");
			Method fromWebView = webViewClassic.getDeclaredMethod("fromWebView",
			        new Class[] { Class.forName("android.webkit.WebView") });
			Object webViewClassicInstance = fromWebView.invoke(webViewClassic, context);
			Field f = Class.forName("android.webkit.WebViewClassic").getDeclaredField("mWebViewCore");
			Object webViewCInstance = readField(f, webViewClassicInstance);

			Class<?> webViewCClass = Class.forName("android.webkit.WebViewCore");
			f = webViewCClass.getDeclaredField("mBrowserFrame");
			Object mBlrowserFrameInstance = readField(f, webViewCInstance);

			Class<?> mBlrowserFrameClass = Class.forName("android.webkit.BrowserFrame");

			f = mBlrowserFrameClass.getDeclaredField("sJavaBridge");
			Object sJavaBridgeInstance = readField(f, mBlrowserFrameInstance);

			Class<?> proxyProperties2Class = Class.forName("android.net.ProxyProperties");
			Constructor<?> proxyPropertiesConstructor = proxyProperties2Class.getConstructor(String.class, int.class,
			        String.class);

			Class<?> jWebCoreJavaBridgeClass = Class.forName(k);
			Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

			Method updateProxyInstanceMethod = jWebCoreJavaBridgeClass.getDeclaredMethod("updateProxy",
			        new Class[] { proxyPropertiesClass });

			updateProxyInstanceMethod.invoke(sJavaBridgeInstance, new Object[] { null });

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * set proxy for API level 19 and above
	 */

	@SuppressLint("NewApi")
	private static boolean setProxyViaActivityThread(String host, int port, String appClassName) {
		// These system properties make HttpURLConnection and other Java HTTP clients in this
		// process use the proxy, including ProxyChecker's default-route probe. Then every
		// registered receiver whose class name contains ProxyChangeListener has its onReceive
		// invoked directly with a PROXY_CHANGE_ACTION intent.
		Context context = App.getAppContext();
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", "" + port);
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", "" + port);

		try {
			// applyLocalProxy and switchToDirect pass android.app.Application here, and mLoadedApk
			// is read from the app context object.
			Class<?> applicationClass = Class.forName(appClassName);
			Field loadedApkField = applicationClass.getField("mLoadedApk");
			loadedApkField.setAccessible(true);
			Object loadedApk = loadedApkField.get(context);
			Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
			Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
			receiversField.setAccessible(true);
			// mReceivers maps to inner maps whose keys are the registered receiver objects, which
			// the nested loops walk.
			ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) receiversField.get(loadedApk);
			for (Object receiverMap : receivers.values()) {
				for (Object rec : ((ArrayMap<?, ?>) receiverMap).keySet()) {
					Class<?> clazz = rec.getClass();
					if (clazz.getName().contains("ProxyChangeListener")) {
						Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
						Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
						onReceiveMethod.invoke(rec, context, intent);
					}
				}
			}
		} catch (ClassNotFoundException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			// The four properties set above stay in place when reflection fails, and proxyEnabled
			// is left unchanged by the caller.
			return false;
		} catch (NoSuchFieldException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		} catch (IllegalAccessException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		} catch (IllegalArgumentException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		} catch (NoSuchMethodException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		} catch (InvocationTargetException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		}

		return true;
	}

	@SuppressLint("NewApi")
	private static boolean clearProxyViaActivityThread(String appClassName) {
		Context context = App.getAppContext();
		// Removing the properties sends Java HTTP clients direct again before the receivers are
		// invoked, the same way as in the set path.
		Properties props = System.getProperties();
		props.remove("http.proxyHost");
		props.remove("http.proxyPort");
		props.remove("https.proxyHost");
		props.remove("https.proxyPort");

		try {
			Class<?> applicationClass = Class.forName(appClassName);
			Field loadedApkField = applicationClass.getField("mLoadedApk");
			loadedApkField.setAccessible(true);
			Object loadedApk = loadedApkField.get(context);
			Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
			Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
			receiversField.setAccessible(true);
			ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) receiversField.get(loadedApk);
			for (Object receiverMap : receivers.values()) {
				for (Object rec : ((ArrayMap<?, ?>) receiverMap).keySet()) {
					Class<?> clazz = rec.getClass();
					if (clazz.getName().contains("ProxyChangeListener")) {
						Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
						Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);

						onReceiveMethod.invoke(rec, context, intent);
					}
				}
			}
		} catch (ClassNotFoundException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		} catch (NoSuchFieldException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		} catch (IllegalAccessException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		} catch (IllegalArgumentException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		} catch (NoSuchMethodException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		} catch (InvocationTargetException e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			buffer.toString();
			return false;
		}
		return true;
	}

	/**
	 * Makes the field accessible long enough to read a private member, then restores the flag so
	 * the Field object is left as it was found.
	 */
	private static Object readField(Field f, Object object) throws IllegalArgumentException, IllegalAccessException {
		boolean accessibility = f.isAccessible();
		f.setAccessible(true);
		Object ret = f.get(object);
		f.setAccessible(accessibility);
		return ret;
	}

	/**
	 * A null config writes nothing and leaves any existing file untouched. The file is overwritten
	 * with JSON holding server, server_port, password and method; load is not written.
	 */
	public static void writeShadowsocksConfig(ShadowsocksConfig config) {
		if (config == null)
			return;

		JsonObject json = new JsonObject();
		json.addProperty("server", config.server);
		json.addProperty("server_port", config.serverPort);
		json.addProperty("password", config.password);
		json.addProperty("method", config.method);

		File file = new File(ShadowsocksConfig.configFilePath);
		FileWriter fw = null;
		try {
			fw = new FileWriter(file, false);
			fw.write(json.toString());
		} catch (IOException e) {
			// No config rather than a stale or partial one, so a start reports it missing.
			file.delete();
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (final IOException e) {
					file.delete();
				}
			}
		}
	}

	/**
	 * For each of the two services, restarts it if it is already running and otherwise starts it,
	 * doing the ss-local check before polipo. It then launches one background proxy probe for the
	 * tab.
	 */
	public static void startProxyServices(BrowserTab tab) {
		if (ProcessManager.getInstance(App.getAppContext()).checkStatus("ss-local") == 0) {
			ShadowsocksManager.getInstance().restart();
		} else {
			ShadowsocksManager.getInstance().start(false);
		}

		if (ProcessManager.getInstance(App.getAppContext()).checkStatus("polipo") == 0) {
			PolipoManager.getInstance().restartPolipo();
		} else {
			PolipoManager.getInstance().startPolipo(false);
		}

		ProxyChecker.checkProxy(tab);
	}

	/**
	 * Has three outcomes. With no server running and none queued, it fetches a list and, on
	 * success, calls itself again unless the tab has been disabled; on failure it does nothing.
	 * With a queued server, it writes the config, starts that server and polipo, and applies the
	 * proxy only if both calls return 0. With the server already running, it makes sure polipo
	 * runs before applying.
	 */
	public static void connectProxy(final BrowserTab tab) {
		if (!ShadowsocksManager.getInstance().isRunning()) {
			ShadowsocksConfig config = ShadowsocksManager.getInstance().pollBest();
			if (config == null) {
				ShadowsocksManager.getInstance().fetchServers(new ProxyCallback() {
					@Override
					public void onProxyReady() {
						// tab may be null on API 19 and above, where applyLocalProxy does not need
						// it.
						if (tab != null && !tab.isEnabled()) {
							return;
						} else {
							ProxySettings.connectProxy(tab);
						}
					}
					@Override
					public void onProxyFailed() {
					}
				});
			} else {
				ProxySettings.writeShadowsocksConfig(config);
				// Because && short-circuits, polipo is not started when the server start does not
				// return 0.
				if (ShadowsocksManager.getInstance().start(false) == 0 && startPolipoQuietly() == 0) {
					applyLocalProxy(tab);
				}
			}
		} else {
			if (!PolipoManager.getInstance().isPolipoRunning()) {
				if (startPolipoQuietly() == 0) {
					applyLocalProxy(tab);
				}
			} else {
				applyLocalProxy(tab);
			}
		}
	}

	private static int startPolipoQuietly() {
		return PolipoManager.getInstance().startPolipo(false);

	}

	private static void applyLocalProxy(BrowserTab tab) {
		// On API 18 and below the WebView is the reflection target, so a null tab leaves nothing
		// to set. Port 8123 is the one ProxyChecker probes through.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && tab == null) return;
		ProxySettings.setSystemProxy(tab, "localhost", 8123, "android.app.Application");
	}

	/**
	 * Clears the proxy first, then stops polipo and then the server, the reverse of connectProxy's
	 * startup order.
	 */
	public static void switchToDirect(BrowserTab tab) {
		ProxySettings.clearSystemProxy(tab, "android.app.Application");
		PolipoManager.getInstance().stopPolipo();
		ShadowsocksManager.getInstance().stop();
	}
}
