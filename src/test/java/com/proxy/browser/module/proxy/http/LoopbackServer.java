package com.proxy.browser.module.proxy.http;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.base.proxy.ProxySettings;
import com.proxy.browser.stub.server.ApiServer;
import com.proxy.browser.ui.main.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The API stand-in on a free loopback port for a test class, and what the tests do around it. */
public final class LoopbackServer {
    private static final AtomicInteger count = new AtomicInteger();

    private LoopbackServer() {
    }

    /** Base of the test classes whose apps talk to the server, started for the class. */
    public abstract static class Lifecycle {
        protected static ApiServer server;
        private final List<ActivityController<MainActivity>> launches = new ArrayList<>();

        @BeforeClass
        public static void startServer() throws Exception {
            server = start();
        }

        @AfterClass
        public static void stopServer() {
            stop(server);
        }

        /** Each launch of the home screen also connects the proxy engine: closed and stopped again. */
        @After
        public void closeLaunchesAndStopTheProxy() throws Exception {
            awaitAppStart();
            for (ActivityController<MainActivity> launch : launches) {
                launch.pause().stop().destroy();
            }
            ProxySettings.switchToDirect(null);
        }

        /** A launch of the home screen, closed after the test. */
        protected MainActivity launch() {
            ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
            launches.add(launch);
            return launch.get();
        }
    }

    /** Started before the class's apps are built, so UiProcessApp hands its URL to each app. */
    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        server.start(0);
        System.setProperty("app.server.url", server.getUrl());
        return server;
    }

    public static void stop(ApiServer server) {
        System.clearProperty("app.server.url");
        server.stop();
    }

    /** An e-mail the server has never seen. */
    public static String freshEmail(String name) {
        return name + System.nanoTime() + "-" + count.incrementAndGet() + "@mail.test";
    }

    /**
     * Lets the app's io work run and the main looper deliver it until done holds (at most ~10 s).
     * The clock moves on so that frames, paused with the Choreographer, lift their sync barriers.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("the app's requests did not finish", done.getAsBoolean());
    }

    /** Waits for the config and rules requests of the app's start, so none is left in flight. */
    public static void awaitAppStart() throws InterruptedException {
        await(() -> Prefs.getLong("sp_last_request_vpn_config_time", 0) != 0
                && Prefs.getLong("sp_last_request_acl_file_time", 0) != 0);
    }

    /** A request as another phone sends it; returns the decoded data of the answer. */
    public static JsonObject post(ApiServer server, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(ApiServer.LibaCipher.encode(json).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject envelope = new JsonParser().parse(in).getAsJsonObject();
            return new JsonParser().parse(ApiServer.LibaCipher.decode(envelope.get("data").getAsString())).getAsJsonObject();
        }
    }

    /** Union id of an account on another phone (its referral link carries it). */
    public static String unionId(ApiServer server, String email) throws IOException {
        return post(server, "v2-getId", "{\"email\":\"" + email + "\"}").get("unionId").getAsString();
    }

    /** Another phone's new account installed through the referral link of union id from. */
    public static void referredInstall(ApiServer server, String from) throws IOException {
        post(server, "v2-buildUser", "{\"email\":\"" + freshEmail("friend") + "\",\"from\":\"" + from + "\"}");
    }

    /** The host's part: the Play Store installed, with an APK file that exists. */
    public static PackageInfo installPlayStore() throws IOException {
        File apk = File.createTempFile("vending", ".apk");
        apk.deleteOnExit();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.sourceDir = store.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        return store;
    }
}
