/*
 * Forwards a request from the WebView to an upstream HTTP(S) address and returns the upstream
 * reply with CORS headers added. handle reads the target, method, headers and body from the query
 * string through param, which runs each value through percentDecode; the h and b values are then
 * Base64-decoded. open makes each upstream connection with automatic redirects off, so handle
 * follows up to MAX_REDIRECT of them itself. Text replies are decoded by charset detection and
 * sent on as UTF-8 plain text, other content passes through as raw bytes, and any exception
 * becomes a small plain-text response built by error.
 */
package com.misarix.app;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 内置本地 CORS 中转（路径 /__yue_proxy）。
 * 由中转用 HttpURLConnection 代发带自定义请求头的请求，并在返回的响应上附加 CORS 头。
 * <p>
 * 查询参数：url=<target>&m=GET|POST&h=<base64(JSON头)>&b=<base64(body)>
 */
final class NetProxy {

    static final String PATH = "/__yue_proxy";
    private static final String TAG = "YueNetProxy";
    private static final String DEFAULT_UA =
        "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/120.0.0.0 Mobile Safari/537.36";
    /**
     * Once this many redirects have been followed, the next 3xx reply is passed to the WebView
     * as-is instead of being followed.
     */
    private static final int MAX_REDIRECT = 5;
    /**
     * Milliseconds, set on every upstream connection separately, so each redirect hop gets its own
     * connect and read budget.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private NetProxy() {}

    /** 判断拦截到的路径是否就是本中转。 */
    static boolean isProxyPath(String path) {
        return path != null && path.startsWith(PATH);
    }

    /**
     * 处理一次中转请求并组装本地响应。
     *
     * @param requestUrl 拦截到的完整请求地址（含查询串），用于取 url、m、h、b 参数
     */
    static WebResourceResponse handle(String requestUrl) {
        // The url parameter must be an absolute http or https address; a missing or relative value
        // is rejected with 400 before any connection is opened.
        String url = param(requestUrl, "url");
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return error(400, "bad proxy url");
        }
        String method = param(requestUrl, "m");
        if (TextUtils.isEmpty(method)) method = "GET";
        // Uppercasing accepts "post" from callers; only the exact string "POST" later causes a
        // body to be decoded and written.
        method = method.toUpperCase();
        Map<String, String> reqHeaders = headerOf(param(requestUrl, "h"));
        // The b parameter is decoded only for POST; for every other method the body stays empty
        // and open writes nothing.
        String body = "POST".equals(method) ? b64ToText(param(requestUrl, "b")) : "";

        String target = url;
        HttpURLConnection conn = null;
        try {
            // Placeholder only; each pass of the loop overwrites it with the real response code.
            int status = 502;
            int redirects = 0;
            while (true) {
                // Each pass opens a new connection; a POST body is already written inside open, so
                // getResponseCode below completes the exchange and waits for the status.
                conn = open(target, method, reqHeaders, body);
                status = conn.getResponseCode();
                // Example: a 302 with redirects at 0 is followed; when redirects has reached 5,
                // the next 3xx falls through to break and is relayed as the final response. A 3xx
                // without Location also ends the loop.
                if (status >= 300 && status < 400 && redirects < MAX_REDIRECT) {
                    String loc = conn.getHeaderField("Location");
                    if (loc != null && !loc.isEmpty()) {
                        target = new URL(new URL(target), loc).toString();
                        redirects++;
                        conn.disconnect();
                        // Nulling it means that if the next open throws, finally skips this
                        // already disconnected connection.
                        conn = null;
                        // 301, 302 and 303 switch to a bodiless GET; 307 and 308 keep the method
                        // and send the same body again.
                        if (status == 301 || status == 302 || status == 303) {
                            method = "GET";
                            body = "";
                        }
                        continue;
                    }
                }
                break;
            }
            if (conn == null) return error(502, "redirect loop");
            String contentType = conn.getContentType() != null ? conn.getContentType() : "";
            String mime = mimeOf(contentType);
            // Error statuses deliver their body on the error stream, because getInputStream throws
            // for them; a null stream reads as zero bytes.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] bytes = readAll(in);
            if (status >= 400) {
                // 上游错误体打到 logcat，便于排查
                String peek = decode(bytes, charsetOf(contentType));
                // The logged body is cut to 300 characters and its whitespace collapsed so the
                // entry stays on one line; only header names, not values, are logged.
                if (peek.length() > 300) peek = peek.substring(0, 300);
                Log.w(TAG, "上游 " + status + " " + url + " hdr=[" + TextUtils.join(",", reqHeaders.keySet()) + "] body=" + peek.replaceAll("\\s+", " "));
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            // Browsers hide non-safelisted response headers from cross-origin script, so
            // X-Yue-Final-Url must be listed here for page code to read it.
            headers.put("Access-Control-Expose-Headers", "X-Yue-Final-Url");
            headers.put("Cache-Control", "no-cache");
            // 回传重定向后的最终地址
            try {
                // getURL gives the address of the last hop actually fetched; it is URL-encoded to
                // fit in a header value, and the header is simply left out if encoding fails.
                headers.put("X-Yue-Final-Url", URLEncoder.encode(conn.getURL().toString(), "UTF-8"));
            } catch (Exception ignored) {}
            // Example: "application/json; charset=gbk" gives mime "application/json", which counts
            // as text, so the bytes are decoded as GBK and re-sent as UTF-8 under the type
            // text/plain.
            if (isTextMime(mime)) {
                // 文本内容先以 UTF-8 重新编码再交给 WebView，避免原始 gbk/gb2312 字节被按 utf-8 解码（致中文乱码）
                body = decode(bytes, charsetOf(contentType));
                // 已解码为文本，统一声明为 utf-8
                headers.put("Content-Type", "text/plain; charset=utf-8");
                // The reason phrase depends only on whether the status is 400 or above.
                return new WebResourceResponse("text/plain", "utf-8", status, status >= 400 ? "Error" : "OK",
                    headers, new ByteArrayInputStream(body.getBytes(Charset.forName("UTF-8"))));
            } else {
                // Non-text replies keep the upstream MIME type and the untouched bytes.
                return new WebResourceResponse(mime, "binary", status, status >= 400 ? "Error" : "OK",
                    headers, new ByteArrayInputStream(bytes));
            }
        } catch (Exception e) {
            Log.w(TAG, "中转失败 " + url, e);
            // Timeouts, malformed redirect targets and any other exception all become a 502
            // carrying the exception message, or "null" when it has none.
            return error(502, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path; by now the body has been copied into memory, so disconnecting
            // does not affect the returned stream.
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** 建立到上游的 HttpURLConnection，透传请求头（去掉会干扰的逐跳头）。 */
    private static HttpURLConnection open(String url, String method, Map<String, String> reqHeaders, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Handle must see every 3xx itself to count hops and change the method.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        for (Map.Entry<String, String> e : reqHeaders.entrySet()) {
            String k = e.getKey();
            // Empty keys and protocol headers are dropped; a header the connection refuses is
            // skipped so the rest are still sent.
            if (k == null || k.isEmpty() || isSkipHeader(k)) continue;
            try { conn.setRequestProperty(k, e.getValue()); } catch (Exception ignored) {}
        }
        // Defaults apply only when the caller sent no such header, compared case-insensitively, so
        // "user-agent" inside h suppresses the built-in one.
        if (!hasHeader(reqHeaders, "user-agent")) conn.setRequestProperty("User-Agent", DEFAULT_UA);
        if (!hasHeader(reqHeaders, "accept")) conn.setRequestProperty("Accept", "*/*");
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(Charset.forName("UTF-8"));
            // The length comes from the UTF-8 bytes, so the caller's own content-length is skipped
            // rather than risking a mismatch.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
        }
        return conn;
    }

    /** 转发上游时需去掉的头：由 HttpURLConnection 自管的协议级字段。 */
    private static final String[] SKIP_HEADERS = {"host", "content-length", "connection", "keep-alive",
        "expect", "transfer-encoding", "upgrade", "content-encoding", "accept-encoding"};

    private static boolean isSkipHeader(String name) {
        String lower = name.toLowerCase();
        for (String s : SKIP_HEADERS) if (s.equals(lower)) return true;
        return false;
    }

    private static boolean hasHeader(Map<String, String> headers, String name) {
        for (String k : headers.keySet()) if (k.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** 解析 h 参数（base64 的 JSON 对象）为请求头映射；解码失败按空头处理。 */
    private static Map<String, String> headerOf(String hb64) {
        // An empty or undecodable h yields an empty map, so the request goes out with only the
        // default User-Agent and Accept.
        Map<String, String> headers = new HashMap<>();
        String json = b64ToText(hb64);
        if (TextUtils.isEmpty(json)) return headers;
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object v = obj.opt(k);
                // Values of any JSON type are turned into strings, e.g. the number 1 becomes "1".
                if (v != null) headers.put(k, String.valueOf(v));
            }
        } catch (Exception e) {
            Log.w(TAG, "请求头解析失败，按空头发");
        }
        return headers;
    }

    /** 从 path+query 中读取并 URL 解码指定参数（不经 Uri.parse，故 base64 的 + / = 保持原样）。 */
    private static String param(String path, String name) {
        // The raw string is scanned by hand; without '?' every parameter reads as "".
        int q = path.indexOf('?');
        if (q < 0) return "";
        String query = path.substring(q + 1);
        int h = query.indexOf('#');
        if (h >= 0) query = query.substring(0, h);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            if (!pair.substring(0, eq).equals(name)) continue;
            return percentDecode(pair.substring(eq + 1));
        }
        return "";
    }

    /** 手写百分号/UTF-8 解码（文本参数里的 %XX 字节攒齐再按 UTF-8 解，避免 URLDecoder 的 + 转空格）。 */
    private static String percentDecode(String enc) {
        if (enc == null || enc.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(enc.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < enc.length()) {
            char c = enc.charAt(i);
            // A '%' needs two following hex digits; "%zz" or a "%4" at the very end is kept as
            // literal text.
            if (c == '%' && i + 2 < enc.length()) {
                int hi = hex(enc.charAt(i + 1));
                int lo = hex(enc.charAt(i + 2));
                if (hi >= 0 && lo >= 0) {
                    // Consecutive escapes gather into one byte run, so "%C3%A9" decodes as the
                    // single character é instead of two replacement characters.
                    bytes.write((hi << 4) | lo);
                    i += 3;
                    continue;
                }
            }
            // Pending bytes are flushed before a literal character so output order matches input
            // order.
            flushUtf8(bytes, sb);
            sb.append(c);
            i++;
        }
        flushUtf8(bytes, sb);
        return sb.toString();
    }

    private static void flushUtf8(ByteArrayOutputStream bytes, StringBuilder sb) {
        if (bytes.size() == 0) return;
        // Bytes that are not valid UTF-8 become U+FFFD replacement characters.
        sb.append(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
        bytes.reset();
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    private static String b64ToText(String b64) {
        // Missing input and invalid Base64 both yield "", the same result as an absent parameter.
        if (TextUtils.isEmpty(b64)) return "";
        try {
            return new String(Base64.decode(b64, Base64.DEFAULT), Charset.forName("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the whole stream into memory and closes it; a null stream gives an empty array.
     */
    static byte[] readAll(InputStream in) throws Exception {
        if (in == null) return new byte[0];
        try (InputStream s = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = s.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * 把响应体解码为文本：先依 HTTP charset 试，再 UTF-8 退守，出现替换符时回退 gbk。
     */
    private static String decode(byte[] bytes, String charset) {
        if (bytes == null || bytes.length == 0) return "";
        // No declared charset is treated as UTF-8; an unknown charset name makes decodeWith return
        // null, which falls back to UTF-8 on the next line.
        String cs = TextUtils.isEmpty(charset) ? "utf-8" : charset;
        String out = decodeWith(bytes, cs);
        if (out == null) out = new String(bytes, Charset.forName("UTF-8"));
        // 出现替换符且未标为 gb 系编码时回退 gbk
        if (out.indexOf('\uFFFD') >= 0 && !cs.startsWith("gb")) {
            String g = decodeWith(bytes, "gbk");
            if (g != null && g.indexOf('\uFFFD') < 0) out = g;
        }
        return out;
    }

    private static String decodeWith(byte[] bytes, String charset) {
        try { return new String(bytes, Charset.forName(charset)); } catch (Exception e) { return null; }
    }

    /** 从 Content-Type 提取 charset，缺省返空串（交 decode 再判）。 */
    private static String charsetOf(String contentType) {
        if (TextUtils.isEmpty(contentType)) return "";
        // Example: text/html; Charset="GBK" yields "gbk"; the quotes are optional and matching
        // ignores case.
        Matcher m = Pattern.compile("charset\\s*=\\s*\"?([\\w-]+)\"?", Pattern.CASE_INSENSITIVE).matcher(contentType);
        return m.find() ? m.group(1).toLowerCase() : "";
    }

    private static String mimeOf(String contentType) {
        if (TextUtils.isEmpty(contentType)) return "text/plain";
        // Example: "Text/HTML; charset=utf-8" gives "text/html"; a missing type counts as plain
        // text.
        String mime = contentType.split(";")[0].trim().toLowerCase();
        if (mime.isEmpty()) return "text/plain";
        if ("application/octet-stream".equals(mime)) return "text/plain"; // 文本被误标为二进制时按文本处理
        return mime;
    }

    /**
     * Substring checks also classify types such as application/ld+json and image/svg+xml as text.
     */
    private static boolean isTextMime(String m) {
        String l = m.toLowerCase();
        return l.startsWith("text/") || l.contains("json") || l.contains("xml")
            || l.contains("javascript") || l.contains("html");
    }

    private static WebResourceResponse error(int status, String msg) {
        Map<String, String> headers = new HashMap<>();
        // The CORS header is set here too so page script can read the error status and message.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Content-Type", "text/plain; charset=utf-8");
        return new WebResourceResponse("text/plain", "utf-8", status, "Error", headers,
            new ByteArrayInputStream((msg == null ? "" : msg).getBytes(Charset.forName("UTF-8"))));
    }
}
