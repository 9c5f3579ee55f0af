package com.misarix.app;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's /__yue_proxy requests, through the WebViewClient, to a small server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetProxyTest {

    private HttpServer upstream;
    private String origin;

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Before
    public void startUpstream() throws Exception {
        upstream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        upstream.createContext("/echo", ex -> send(ex, 200, "text/plain; charset=utf-8",
                (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
                        + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8)));
        upstream.createContext("/moved", ex -> {
            ex.getResponseHeaders().set("Location", "/gbk");
            send(ex, 302, null, new byte[0]);
        });
        upstream.createContext("/gbk", ex -> send(ex, 200, "text/plain", "中文".getBytes(Charset.forName("GBK"))));
        upstream.start();
        origin = "http://127.0.0.1:" + upstream.getAddress().getPort();
    }

    @After
    public void stopUpstream() {
        upstream.stop(0);
    }

    private static String b64(String text) throws Exception {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }

    private static String proxy(String url, String more) throws Exception {
        return Page.HOST + "/__yue_proxy?url=" + URLEncoder.encode(url, "UTF-8") + more;
    }

    @Test
    public void sendsMethodHeadersAndBodyUpstream() throws Exception {
        Page page = new Page();
        WebResourceResponse r = page.get(proxy(origin + "/echo",
                "&m=post&h=" + b64("{\"X-Test\":\"yes\"}") + "&b=" + b64("正文")));
        assertEquals(200, r.getStatusCode());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("POST yes 正文", Page.text(r));
    }

    @Test
    public void followsRedirectsAndReencodesGbkAsUtf8() throws Exception {
        Page page = new Page();
        WebResourceResponse r = page.get(proxy(origin + "/moved", ""));
        assertEquals(200, r.getStatusCode());
        assertEquals(URLEncoder.encode(origin + "/gbk", "UTF-8"), r.getResponseHeaders().get("X-Yue-Final-Url"));
        assertEquals("utf-8", r.getEncoding());
        assertEquals("中文", Page.text(r));
    }

    @Test
    public void badUrlIs400AndFailedUpstreamIs502() throws Exception {
        Page page = new Page();
        assertEquals(400, page.get(Page.HOST + "/__yue_proxy").getStatusCode());
        upstream.stop(0);
        assertEquals(502, page.get(proxy(origin + "/echo", "")).getStatusCode());
    }
}
