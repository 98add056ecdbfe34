/*
 * Stand-in for the app's API server (the paths of DefaultApiService), which cannot be reached
 * here. Not app code: a small loopback HTTP server on the JDK's com.sun.net.httpserver and Gson.
 * Every answer is the envelope {"ret":0,"data":"<data JSON through Liba's cipher>"}; a request it
 * cannot read gets {"ret":N,"data":"<error text>"} with N non-zero, which the app turns into an
 * ApiException. Request bodies come through Liba's cipher too (HttpConfig.aes is true), and
 * v1-whitelist sends the rules file as it is. State is in memory; the VPN config and the rules
 * come from stubs/server/vpn-config.json and stubs/server/rules.acl.
 *
 * Start: java -cp <gson jar> stubs/server/java/com/proxy/browser/stub/server/ApiServer.java [port] [config dir]
 * (or the compiled class from the test classes); the app reaches it through Prefs "sp_server_url",
 * e.g. http://127.0.0.1:8765/ (the trailing '/' is needed by Retrofit's base URL).
 */
package com.proxy.browser.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    public static final int DEFAULT_PORT = 8765;

    /** Package name of the app, for the store link handed out with each union id. */
    static final String APP_PACKAGE = "com.browser.android.mobile.web.fast.magic";

    /** ret of a body that does not decode or is not a JSON object. */
    public static final int RET_UNREADABLE = 1;
    /** ret of a request without a field it needs (email, from). */
    public static final int RET_MISSING_FIELD = 2;
    /** ret when the server's own config file cannot be read. */
    public static final int RET_SERVER_CONFIG = 3;

    private static final long DAY_SECONDS = 24 * 60 * 60;

    private final Path configDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersByUnionId = new HashMap<>();
    private final List<String> errorReports = new ArrayList<>();
    private final List<String> domainReports = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    /** One account, keyed by e-mail. Times are in seconds since the epoch. */
    private static final class User {
        String email;
        String unionId;
        long created;
        /** union id of the user whose link brought this one; set by the first v2-buildUser */
        String from;
        boolean bound;
        /** new e-mails bound with this user's union id */
        int shareCount;
        /** last v2-login */
        long lastTime;
        int visits;
    }

    /** Reads vpn-config.json and rules.acl from stubs/server under the working directory. */
    public ApiServer() {
        this(Paths.get("stubs", "server"));
    }

    public ApiServer(Path configDir) {
        this.configDir = configDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer apiServer = args.length > 1 ? new ApiServer(Paths.get(args[1])) : new ApiServer();
        apiServer.start(port);
        System.out.println("API server stand-in at " + apiServer.getUrl()
                + " (config from " + apiServer.configDir.toAbsolutePath() + ")");
    }

    /** Starts on 127.0.0.1; port 0 takes a free port (see getPort). */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops without holding the lock, which a request still being handled may be waiting for. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL for Prefs "sp_server_url", ending with '/'. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Decoded bodies of the v1-errreporting requests received so far, in order. */
    public synchronized List<String> getErrorReports() {
        return new ArrayList<>(errorReports);
    }

    /** Every request received so far, in order: the path's last part, then the decoded body if any. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Decoded bodies of the v1-reqreporting requests received so far, in order. */
    public synchronized List<String> getDomainReports() {
        return new ArrayList<>(domainReports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String body = readBody(exchange.getRequestBody());
            log(exchange.getRequestMethod() + " " + path);
            String json = LibaCipher.decode(body);
            synchronized (this) {
                requests.add(json == null ? name : name + " " + json);
            }
            switch (name) {
                case "v1-whitelist":
                    sendAclFile(exchange);
                    return;
                case "v1-get":
                    sendVpnConfig(exchange);
                    return;
                case "v2-getId":
                case "v2-buildUser":
                case "v2-userVipInfo":
                case "v2-login":
                case "v1-errreporting":
                case "v1-reqreporting":
                    break;
                default:
                    send(exchange, 404, "text/plain; charset=UTF-8", "no such path: " + path);
                    return;
            }
            JsonObject request = null;
            if (json != null) {
                try {
                    JsonElement element = new JsonParser().parse(json);
                    if (element.isJsonObject()) {
                        request = element.getAsJsonObject();
                    }
                } catch (JsonParseException e) {
                    request = null;
                }
            }
            if (request == null) {
                log("  cannot read the request body: " + body);
                sendError(exchange, RET_UNREADABLE, "cannot read the request");
                return;
            }
            log("  request " + json);
            switch (name) {
                case "v2-getId":
                    getId(exchange, request);
                    break;
                case "v2-buildUser":
                    buildUser(exchange, request);
                    break;
                case "v2-userVipInfo":
                    userVipInfo(exchange, request);
                    break;
                case "v2-login":
                    login(exchange, request);
                    break;
                case "v1-errreporting":
                    synchronized (this) {
                        errorReports.add(json);
                    }
                    log("  error report: " + json);
                    sendData(exchange, new JsonObject());
                    break;
                default:
                    synchronized (this) {
                        domainReports.add(json);
                    }
                    log("  domain report: " + json);
                    sendData(exchange, new JsonObject());
                    break;
            }
        } catch (MissingField e) {
            sendError(exchange, RET_MISSING_FIELD, e.getMessage());
        } catch (RuntimeException e) {
            log("  failed: " + e);
            sendError(exchange, RET_UNREADABLE, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /** {email} -> {unionId, refUrl}: one union id per e-mail, kept. */
    private void getId(HttpExchange exchange, JsonObject request) throws IOException {
        String email = field(request, "email");
        JsonObject data = new JsonObject();
        synchronized (this) {
            User user = user(email);
            data.addProperty("unionId", user.unionId);
            data.addProperty("refUrl", "https://play.google.com/store/apps/details?id=" + APP_PACKAGE
                    + "&referrer=" + user.unionId);
        }
        sendData(exchange, data);
    }

    /**
     * {email, from}: the e-mail is bound to the user whose union id is from, who is credited one
     * share. Each e-mail is bound once; a union id nobody has, or the user's own, credits no one.
     */
    private void buildUser(HttpExchange exchange, JsonObject request) throws IOException {
        String email = field(request, "email");
        String from = field(request, "from");
        JsonObject data = new JsonObject();
        synchronized (this) {
            User user = user(email);
            boolean credited = false;
            if (!user.bound) {
                user.bound = true;
                user.from = from;
                User referrer = usersByUnionId.get(from);
                if (referrer != null && referrer != user) {
                    referrer.shareCount++;
                    credited = true;
                    log("  " + referrer.email + " credited a share for " + email
                            + " (" + referrer.shareCount + " in all)");
                }
            }
            data.addProperty("from", user.from);
            data.addProperty("credited", credited);
        }
        sendData(exchange, data);
    }

    /**
     * {email} -> UserVipInfo. The app counts 365 days for every five shares and 7 for each one
     * left over; alltime is that time in seconds and expire (seconds since the epoch) is the
     * account's start plus the one day every new user has plus alltime.
     */
    private void userVipInfo(HttpExchange exchange, JsonObject request) throws IOException {
        String email = field(request, "email");
        JsonObject data = new JsonObject();
        synchronized (this) {
            User user = user(email);
            long alltime = vipDays(user.shareCount) * DAY_SECONDS;
            data.addProperty("from", user.from);
            data.addProperty("shareCount", user.shareCount);
            data.addProperty("alltime", alltime);
            data.addProperty("expire", user.created + DAY_SECONDS + alltime);
            data.addProperty("lastTime", user.lastTime);
        }
        sendData(exchange, data);
    }

    /** VIP days for a number of shares, as RecommendDialogActivity shows them. */
    static long vipDays(int shareCount) {
        return (shareCount / 5) * 365L + (shareCount % 5) * 7L;
    }

    /** {email}: records the visit. */
    private void login(HttpExchange exchange, JsonObject request) throws IOException {
        String email = field(request, "email");
        JsonObject data = new JsonObject();
        synchronized (this) {
            User user = user(email);
            user.lastTime = System.currentTimeMillis() / 1000;
            user.visits++;
            data.addProperty("lastTime", user.lastTime);
            data.addProperty("visits", user.visits);
        }
        sendData(exchange, data);
    }

    /** VPNConfig {service, domainBack} from vpn-config.json; no domainBack there means this server. */
    private void sendVpnConfig(HttpExchange exchange) throws IOException {
        JsonObject config;
        try (Reader reader = Files.newBufferedReader(configDir.resolve("vpn-config.json"), StandardCharsets.UTF_8)) {
            config = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            log("  cannot read vpn-config.json: " + e);
            sendError(exchange, RET_SERVER_CONFIG, "no VPN config");
            return;
        }
        if (!config.has("domainBack")) {
            config.addProperty("domainBack", getUrl());
        }
        sendData(exchange, config);
    }

    /** The ss-local acl file as it is; the app writes the body to files/rules.acl. */
    private void sendAclFile(HttpExchange exchange) throws IOException {
        byte[] acl;
        try {
            acl = Files.readAllBytes(configDir.resolve("rules.acl"));
        } catch (IOException e) {
            log("  cannot read rules.acl: " + e);
            send(exchange, 404, "text/plain; charset=UTF-8", "no rules file");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, acl.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(acl);
        }
    }

    /** The user with this e-mail, made with a new union id the first time it is seen. */
    private User user(String email) {
        User user = usersByEmail.get(email);
        if (user == null) {
            user = new User();
            user.email = email;
            do {
                user.unionId = String.format("%08x", random.nextInt());
            } while (usersByUnionId.containsKey(user.unionId));
            user.created = System.currentTimeMillis() / 1000;
            usersByEmail.put(email, user);
            usersByUnionId.put(user.unionId, user);
            log("  new user " + email + " with union id " + user.unionId);
        }
        return user;
    }

    /** A required non-empty string member; without it the request is answered RET_MISSING_FIELD. */
    private static String field(JsonObject request, String name) {
        JsonElement value = request.get(name);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty()) {
            throw new MissingField(name + " missing");
        }
        return value.getAsString();
    }

    private static final class MissingField extends RuntimeException {
        MissingField(String message) {
            super(message);
        }
    }

    private void sendData(HttpExchange exchange, JsonElement data) throws IOException {
        String json = gson.toJson(data);
        log("  answer " + json);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("ret", 0);
        envelope.addProperty("data", LibaCipher.encode(json));
        send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(envelope));
    }

    private void sendError(HttpExchange exchange, int ret, String message) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("ret", ret);
        envelope.addProperty("data", message);
        send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(envelope));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static void log(String message) {
        System.out.println("[api-server] " + message);
    }

    /**
     * The server's side of com.mm.liba.Liba: the same key as stubs/native/liba.c (AES-128-ECB, no
     * padding of its own), after the same steps as Liba.encode / Liba.decode: 1 to 16 bytes of
     * padding, each equal to the count; Base64 with line breaks (Android's Base64.DEFAULT); URL
     * encoding.
     */
    public static final class LibaCipher {
        private static final byte[] KEY = "stand-in-liba-k1".getBytes(StandardCharsets.US_ASCII);
        private static final int BLOCK = 16;

        private LibaCipher() {
        }

        public static String encode(String text) {
            byte[] src = text.getBytes(StandardCharsets.UTF_8);
            int padding = BLOCK - src.length % BLOCK;
            byte[] in = new byte[src.length + padding];
            System.arraycopy(src, 0, in, 0, src.length);
            for (int i = src.length; i < in.length; i++) {
                in[i] = (byte) padding;
            }
            byte[] out = cipher(Cipher.ENCRYPT_MODE, in);
            // Base64.DEFAULT: lines of 76 characters, each ending with '\n'
            String base64 = Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(out) + "\n";
            return URLEncoder.encode(base64, StandardCharsets.UTF_8);
        }

        /** The text, or null when it does not decode. */
        public static String decode(String encoded) {
            try {
                byte[] in = Base64.getMimeDecoder().decode(URLDecoder.decode(encoded, StandardCharsets.UTF_8));
                if (in.length == 0 || in.length % BLOCK != 0) {
                    return null;
                }
                byte[] out = cipher(Cipher.DECRYPT_MODE, in);
                int padding = out[out.length - 1];
                if (padding < 1 || padding > BLOCK) {
                    return null;
                }
                return new String(out, 0, out.length - padding, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private static byte[] cipher(int mode, byte[] in) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(KEY, "AES"));
                return cipher.doFinal(in);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
