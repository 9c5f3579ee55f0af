// Stand-in for the account (sign-in) service that YueAccount calls: a plain stand-in, not the real
// service. Sessions live in memory; any non-empty user and password log in.
// Start it by hand with `java stubs/AccountServer.java`: it listens on 127.0.0.1:18431, the address
// in res/values/strings.xml (account_base_url). The tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountServer {

    public static final int PORT = 18431;

    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("account stand-in on http://127.0.0.1:" + PORT);
    }

    public static HttpServer start(int port) throws IOException {
        AccountServer accounts = new AccountServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", accounts::handle);
        http.start();
        return http;
    }

    private void handle(HttpExchange ex) throws IOException {
        String sid = sessionOf(ex);
        switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
            case "POST /api/login": {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String user = field(body, "user");
                if (user.isEmpty() || field(body, "password").isEmpty()) {
                    send(ex, 400, "{\"error\":\"user and password are required\"}");
                    return;
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                sessions.put(id, user);
                ex.getResponseHeaders().add("Set-Cookie", "sh_sid=" + id + "; Path=/; HttpOnly");
                send(ex, 200, "{\"user\":\"" + user + "\"}");
                return;
            }
            case "GET /api/me": {
                String user = sessions.get(sid);
                if (user == null) send(ex, 401, "{\"error\":\"not logged in\"}");
                else send(ex, 200, "{\"user\":\"" + user + "\"}");
                return;
            }
            case "POST /api/logout":
                sessions.remove(sid);
                ex.getResponseHeaders().add("Set-Cookie", "sh_sid=; Path=/; Max-Age=0");
                send(ex, 200, "{\"ok\":true}");
                return;
            default:
                send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    /** The sh_sid that the request's Cookie header carries, or "". */
    private static String sessionOf(HttpExchange ex) {
        for (String line : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : line.split(";")) {
                String p = part.trim();
                if (p.startsWith("sh_sid=")) return p.substring(7);
            }
        }
        return "";
    }

    /** A string field of a flat JSON object, still JSON-escaped, or "" when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
