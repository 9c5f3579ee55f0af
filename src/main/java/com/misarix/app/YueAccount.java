package com.misarix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账号 API 客户端：请求发往 account_base_url，会话 Cookie sh_sid 存在 SharedPreferences 里，
 * 之后每次请求都带上；服务器清掉它时一并删除。
 */
final class YueAccount {

    private static final String SID = "sh_sid";
    private static YueAccount instance;

    private final SharedPreferences prefs;
    private final String base;

    /** 一次 API 调用的结果：HTTP 状态码与响应文本（网络失败时 code 为 0）。 */
    static final class Result {
        final int code;
        final String body;

        Result(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private YueAccount(Context ctx) {
        prefs = ctx.getSharedPreferences("yue_account", Context.MODE_PRIVATE);
        base = ctx.getString(R.string.account_base_url);
    }

    static synchronized YueAccount get(Context ctx) {
        if (instance == null) instance = new YueAccount(ctx.getApplicationContext());
        return instance;
    }

    String baseUrl() {
        return base;
    }

    String sessionId() {
        return prefs.getString(SID, "");
    }

    Result call(String method, String path, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            String sid = sessionId();
            if (!sid.isEmpty()) conn.setRequestProperty("Cookie", SID + "=" + sid);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            keepSession(conn.getHeaderFields());
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Result(code, new String(NetProxy.readAll(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new Result(0, "{\"error\":" + JSONObject.quote("网络错误：" + e.getMessage()) + "}");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void keepSession(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
            for (String line : h.getValue()) {
                for (HttpCookie c : HttpCookie.parse(line)) {
                    if (!SID.equals(c.getName())) continue;
                    if (c.getValue().isEmpty() || c.hasExpired()) prefs.edit().remove(SID).apply();
                    else prefs.edit().putString(SID, c.getValue()).apply();
                }
            }
        }
    }
}
