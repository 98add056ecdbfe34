package com.proxy.browser.base.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.proxy.browser.base.binary.RulesFile;
import com.proxy.browser.module.proxy.ProxyRepository;
import com.proxy.browser.module.proxy.table.ServiceProxy;
import com.proxy.browser.stub.server.ApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * The host's side of the proxy runs: the API stand-in on a free loopback port whose VPN config
 * lists three servers with different loads, each an ss-server far end on a free loopback port that
 * reaches sites from an address of its own (farEnd(i)); sites on loopback; and /proc as
 * ProcessManager reads it. Everything stays on 127.0.0.0/8.
 */
final class ProxyHost {
    static final String PACKAGE = "com.browser.android.mobile.web.fast.magic";
    static final int[] LOADS = {30, 10, 20};
    /** The server's rules: everything through the proxy, loopback too; host names settled by name, not DNS. */
    static final String RULES = "[proxy_all]\n[proxy_list]\n.*\n";
    static final int[] ports = new int[LOADS.length];
    static ApiServer api;
    static Path configDir;
    private static final List<Process> farEnds = new ArrayList<>();

    private ProxyHost() {
    }

    /** Base of the proxy test classes: the host runs for the class, each test starts and ends direct. */
    public abstract static class Lifecycle {
        @BeforeClass
        public static void startHost() throws Exception {
            start();
        }

        @AfterClass
        public static void stopHost() throws Exception {
            stop();
        }

        @Before
        public void directWithNoServers() throws Exception {
            reset();
        }

        @After
        public void backToDirect() {
            direct();
        }
    }

    /** Before the class's apps are built, so UiProcessApp hands the server's URL to each. */
    static void start() throws IOException {
        configDir = Files.createTempDirectory("proxy-host");
        StringBuilder service = new StringBuilder();
        for (int i = 0; i < LOADS.length; i++) {
            ports[i] = freePort();
            service.append(i == 0 ? "" : ",").append(String.format("{\"ip\":\"127.0.0.1\",\"port\":%d,"
                    + "\"protocol\":\"aes-256-cfb\",\"password\":\"pass-%d\",\"load\":%d}", ports[i], i, LOADS[i]));
            farEnds.add(new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "" + ports[i], "-k", "pass-" + i,
                    "-m", "aes-256-cfb", "-b", farEnd(i), "-d", "127.0.0.1").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        }
        Files.write(configDir.resolve("vpn-config.json"), ("{\"service\":[" + service + "]}").getBytes(UTF_8));
        Files.write(configDir.resolve("rules.acl"), RULES.getBytes(UTF_8));
        api = new ApiServer(configDir);
        api.start(0);
        System.setProperty("app.server.url", api.getUrl());
    }

    static void stop() throws Exception {
        System.clearProperty("app.server.url");
        api.stop();
        for (Process farEnd : farEnds) {
            farEnd.destroy();
            farEnd.waitFor();
        }
        farEnds.clear();
        for (File file : configDir.toFile().listFiles()) {
            file.delete();
        }
        Files.delete(configDir);
    }

    /** The address server i's far end reaches sites from. */
    static String farEnd(int i) {
        return "127.0.0." + (10 + i);
    }

    /** Back to direct with no server list, through the app's own calls. */
    static void direct() {
        ProxySettings.switchToDirect(null);
        while (ShadowsocksManager.getInstance().pollBest() != null) {
            // drained
        }
    }

    /** direct(), then the app's start-up fetches of servers and rules are awaited. */
    static void reset() throws Exception {
        direct();
        await(() -> {
            List<ServiceProxy> stored = ProxyRepository.loadProxies().toBlocking().single();
            return stored != null && stored.size() == LOADS.length && RULES.equals(read(RulesFile.rulesPath));
        });
    }

    static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Lets the app's threads work and the main looper (and its frames) run until done holds (at most ~10 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("not done in time", awaitUpTo(done, 10000));
    }

    static boolean awaitUpTo(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    /** pid -> command line of the processes holding the package name and name, as ProcessManager finds them. */
    static Map<Long, String> running(String name) {
        Map<Long, String> found = new TreeMap<>();
        for (File dir : new File("/proc").listFiles()) {
            String cmdline = dir.getName().matches("\\d+") ? read(dir + "/cmdline") : null;
            if (cmdline != null && cmdline.contains(PACKAGE) && cmdline.contains(name)) {
                found.put(Long.valueOf(dir.getName()), cmdline.replace('\0', ' '));
            }
        }
        return found;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A site answering with its caller's address; with onlyFromFarEnds, direct callers (127.0.0.1) get 403. */
    static HttpServer site(String address, boolean onlyFromFarEnds) throws IOException {
        HttpServer site = HttpServer.create(new InetSocketAddress(address, 0), 0);
        site.createContext("/", exchange -> {
            String from = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] body = from.getBytes(UTF_8);
            exchange.sendResponseHeaders(onlyFromFarEnds && from.equals("127.0.0.1") ? 403 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        return site;
    }

    static String url(HttpServer site) {
        return "http://" + site.getAddress().getAddress().getHostAddress() + ":" + site.getAddress().getPort() + "/";
    }

    /** "code body" of a GET through the system proxy the app set, retried while the proxy comes up. */
    static String throughSystemProxy(String url) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"),
                Integer.parseInt(System.getProperty("http.proxyPort"))));
        for (int attempt = 0; ; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(5000);
                return connection.getResponseCode() + " " + new String(connection.getInputStream().readAllBytes(), UTF_8);
            } catch (IOException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
