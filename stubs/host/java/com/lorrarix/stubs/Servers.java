package com.lorrarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-INS for the servers the app talks to (the *.example hosts), which this machine lacks.
 * One HTTP server on 127.0.0.1:80 answers for every host, told apart by the Host header; the
 * JVM's hosts file (-Djdk.net.hosts.file=stubs/hosts) points the names here.
 * - app-server.example: Q&A list (stubs/data/qa.json), votes kept per user and question, and
 *   the upgrade check against the version catalogue (stubs/data/catalogue.json);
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
    }

    private static void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = ex.getRequestURI().getPath();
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

    /** The catalogue entries newer than the posted version of the same package. */
    static JSONArray upgrades(JSONObject request) throws Exception {
        JSONArray catalogue = new JSONArray(data("catalogue.json"));
        JSONArray apps = request.optJSONArray("appInfo");
        JSONArray out = new JSONArray();
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            for (int j = 0; j < catalogue.length(); j++) {
                JSONObject entry = catalogue.getJSONObject(j);
                if (entry.getString("pkg_name").equals(app.optString("pkg_name"))
                        && compare(entry.getString("version"), app.optString("version")) > 0) {
                    out.put(entry);
                }
            }
        }
        return out;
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
