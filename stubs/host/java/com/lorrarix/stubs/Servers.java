/*
 * Serves every local backend from one handler. GET requests to the update host go to sendFile,
 * which reads a package or builds and caches a bsdiff patch and honours a single byte range. Every
 * other request has its query and form-encoded body merged into one map and is routed by host plus
 * path in answer; unknown routes and any exception there get 404 with no body. Votes, interests
 * and the licence-query count live in static maps and a counter that tests read back through the
 * public accessors.
 */
package com.lorrarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-INS for the servers the app talks to (the *.example hosts), which this machine lacks.
 * One HTTP server on 127.0.0.1:80 answers for every host, told apart by the Host header; the
 * JVM's hosts file (-Djdk.net.hosts.file=stubs/hosts) points the names here.
 * - app-server.example: Q&A list (stubs/data/qa.json), votes kept per user and question, and
 *   the upgrade check against the version catalogue (stubs/data/catalogue.json);
 * - update.example (HTTPS on 127.0.0.1:443, with the self-signed key store named by the system
 *   property update.server.keyStore): the same upgrade answer, the packages of
 *   stubs/data/packages and the bsdiff patches between them, each with Range support;
 * - account-server.example: WebTest (200) and PremiumInfo, which grants no period;
 * - feedback.example: each user's "interested" per ability;
 * - api.example: the question categories (stubs/data/categories.json);
 * - license.example, activation.example: the licence query, which always refuses.
 */
public final class Servers {
    private static HttpServer server;
    /** "uid/qid" -> 1 agree, 2 oppose. */
    static final Map<String, Integer> votes = new ConcurrentHashMap<>();
    static final java.util.concurrent.atomic.AtomicInteger licenceQueries = new java.util.concurrent.atomic.AtomicInteger();
    /** "uid/ability" -> interested. */
    static final Map<String, Boolean> interested = new ConcurrentHashMap<>();

    /** The packages and patches fetched from the update server (ranged requests), in order. */
    static final List<String> downloads = new CopyOnWriteArrayList<>();

    public static List<String> downloads() {
        return downloads;
    }

    /** Whether the feedback server holds the user's interest in the ability (1, 2, 3), or null. */
    public static Boolean interestedOf(String uid, int ability) {
        return interested.get(uid + "/" + ability);
    }

    /** The user's vote on the question kept by the app server (1 agree, 2 oppose), or null. */
    public static Integer voteOf(String uid, String qid) {
        return votes.get(uid + "/" + qid);
    }

    /** How many licence queries the licence and activation servers answered. */
    public static int licenceQueries() {
        return licenceQueries.get();
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", Servers::handle);
        server.start();
        String keyStore = System.getProperty("update.server.keyStore");
        if (keyStore != null) {
            try {
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keyStore)) {
                    keys.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", Servers::handle);
                https.start();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && "update.example".equals(host)) {
            sendFile(ex, path);
            return;
        }
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        if ("application/x-www-form-urlencoded".equals(contentType(ex))) {
            q.putAll(params(new String(body, StandardCharsets.UTF_8)));
        }
        String reply;
        try {
            reply = answer(host, path, q, body);
        } catch (Exception e) {
            reply = null;
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String answer(String host, String path, Map<String, String> q, byte[] body) throws Exception {
        switch (host + path) {
            case "license.example/license/query_active":
            case "activation.example/license/query_active":
                licenceQueries.incrementAndGet();
                return "{\"errno\":1001,\"msg\":\"no licence for " + q.get("uid") + "\"}";
            case "account-server.example/abroad/service/WebTest":
                return "ok";
            case "account-server.example/abroad/service/PremiumInfo":
                return "{\"err\":0,\"data\":{}}";
            case "api.example/app/module/application/QuestionCategory":
                return "{\"err\":0,\"content\":" + data("categories.json") + "}";
            case "feedback.example/app/module/application/Feedback": {
                String key = q.get("uid") + "/" + q.get("ability_id");
                if ("set".equals(q.get("method"))) {
                    interested.put(key, true);
                }
                return "{\"err\":0,\"content\":{\"is_click\":" + interested.getOrDefault(key, false) + "}}";
            }
            case "app-server.example/app/module/application/Question": {
                String key = q.get("uid") + "/" + q.get("qid");
                if ("setAgree".equals(q.get("method"))) {
                    votes.put(key, Integer.parseInt(q.get("opinion")));
                    return "{\"err\":0}";
                }
                if ("getAgree".equals(q.get("method"))) {
                    int v = votes.getOrDefault(key, 0);
                    return "{\"err\":0,\"content\":{\"agree\":" + (v == 1) + ",\"oppose\":" + (v == 2) + "}}";
                }
                return "{\"err\":0,\"content\":" + data("qa.json") + "}";
            }
            case "app-server.example/app/module/application/Upgrade":
            case "update.example/app/module/application/Upgrade":
                return "{\"err\":0,\"content\":" + upgrades(new JSONObject(new String(body, StandardCharsets.UTF_8))) + "}";
            default:
                return null;
        }
    }

    /**
     * For each posted app, the lowest catalogue version above the posted one: its package's md5
     * (upper case) and address, a patch from the posted package when its md5 is that of a package
     * here, and, for a version that names the adapter version it needs, that adapter's update
     * under adapter_info when the device posts an older adapter.
     */
    static JSONArray upgrades(JSONObject request) throws Exception {
        JSONArray catalogue = new JSONArray(data("catalogue.json"));
        JSONArray apps = request.optJSONArray("appInfo");
        Map<String, JSONObject> posted = new HashMap<>();
        for (int i = 0; apps != null && i < apps.length(); i++) {
            posted.put(apps.getJSONObject(i).optString("pkg_name"), apps.getJSONObject(i));
        }
        JSONArray out = new JSONArray();
        for (JSONObject app : posted.values()) {
            JSONObject next = null;
            for (int j = 0; j < catalogue.length(); j++) {
                JSONObject entry = catalogue.getJSONObject(j);
                if (entry.getString("pkg_name").equals(app.optString("pkg_name"))
                        && compare(entry.getString("version"), app.optString("version")) > 0
                        && (next == null || compare(entry.getString("version"), next.getString("version")) < 0)) {
                    next = entry;
                }
            }
            if (next == null) {
                continue;
            }
            JSONObject content = content(next.getString("pkg_name"), next.getString("version"), app)
                    .put("upgrade_desc", next.optJSONArray("upgrade_desc"));
            JSONObject adapter = posted.get(ADAPTER);
            if (next.has("adapter") && adapter != null && compare(next.getString("adapter"), adapter.optString("version")) > 0) {
                content.put("adapter_info", content(ADAPTER, next.getString("adapter"), adapter));
            }
            out.put(content);
        }
        return out;
    }

    private static final String ADAPTER = "com.lorrarix.smartadapter";
    private static final String UPDATE = "https://update.example";
    private static final Map<String, byte[]> patches = new ConcurrentHashMap<>();

    /** One package's update from the posted package "from". */
    static JSONObject content(String pkg, String version, JSONObject from) throws Exception {
        String file = pkg + "-" + version + ".apk";
        JSONObject content = new JSONObject().put("pkg_name", pkg).put("version", version)
                .put("md5", md5(Files.readAllBytes(PACKAGES.resolve(file)))).put("url", UPDATE + "/packages/" + file)
                .put("patch_md5", "").put("patch_url", "");
        String[] known = PACKAGES.toFile().list();
        for (int i = 0; known != null && i < known.length; i++) {
            if (md5(Files.readAllBytes(PACKAGES.resolve(known[i]))).equalsIgnoreCase(from.optString("md5"))) {
                content.put("patch_md5", md5(patch(known[i], file))).put("patch_url", UPDATE + "/patches/" + known[i] + "/" + file);
            }
        }
        return content;
    }

    /** The bsdiff patch that turns package "from" into package "to". */
    static byte[] patch(String from, String to) {
        return patches.computeIfAbsent(from + "/" + to, key -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Diff.diff(Files.readAllBytes(PACKAGES.resolve(from)), Files.readAllBytes(PACKAGES.resolve(to)), out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /** A package or patch; a "Range: bytes=a-b" request gets bytes a to b (b past the end: to the end). */
    private static void sendFile(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        byte[] file = null;
        if (parts.length == 3 && "packages".equals(parts[1]) && Files.isRegularFile(PACKAGES.resolve(parts[2]))) {
            file = Files.readAllBytes(PACKAGES.resolve(parts[2]));
        } else if (parts.length == 4 && "patches".equals(parts[1]) && Files.isRegularFile(PACKAGES.resolve(parts[2]))
                && Files.isRegularFile(PACKAGES.resolve(parts[3]))) {
            file = patch(parts[2], parts[3]);
        }
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int from = 0, to = file.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1].trim()));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            status = 206;
            downloads.add(path);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        ex.sendResponseHeaders(status, to - from + 1);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(file, from, to - from + 1);
        }
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final java.nio.file.Path PACKAGES = Paths.get("stubs/data/packages");

    static String data(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/data", name)), StandardCharsets.UTF_8);
    }

    private static String contentType(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type == null ? "" : type.split(";")[0].trim();
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
