package com.misarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = AccountServer.start(AccountServer.PORT);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void loginKeepsTheSessionForLaterCallsAndTheWebView() throws Exception {
        Page page = new Page();
        page.post("{\"type\":\"accountCall\",\"rid\":\"a1\",\"method\":\"POST\",\"path\":\"/api/login\","
                + "\"body\":{\"user\":\"lin\",\"password\":\"secret\"}}");
        assertTrue(page.awaitJs("\"a1\"").contains("{\"code\":200,\"body\":{\"user\":\"lin\"}}"));

        YueAccount account = YueAccount.get(page.activity);
        // The mirrored cookie is secure: the WebView sends it to the account host over https only.
        String cookies = CookieManager.getInstance().getCookie(account.baseUrl().replace("http:", "https:"));
        assertTrue(cookies, cookies.contains("sh_sid=" + account.sessionId()) && !account.sessionId().isEmpty());

        page.post("{\"type\":\"accountCall\",\"rid\":\"a2\",\"method\":\"GET\",\"path\":\"/api/me\"}");
        assertTrue(page.awaitJs("\"a2\"").contains("{\"code\":200,\"body\":{\"user\":\"lin\"}}"));

        page.post("{\"type\":\"accountCall\",\"rid\":\"a3\",\"method\":\"POST\",\"path\":\"/api/logout\"}");
        page.awaitJs("\"a3\"");
        assertEquals("", account.sessionId());
    }

    @Test
    public void errorsComeBackAsReplies() throws Exception {
        Page page = new Page();
        page.post("{\"type\":\"accountCall\",\"rid\":\"e1\",\"method\":\"POST\",\"path\":\"/api/login\","
                + "\"body\":{\"user\":\"lin\",\"password\":\"\"}}");
        assertTrue(page.awaitJs("\"e1\"").contains("{\"code\":400,\"body\":{\"error\":"));

        server.stop(0);
        server = null;
        page.post("{\"type\":\"accountCall\",\"rid\":\"e2\",\"method\":\"GET\",\"path\":\"/api/me\"}");
        assertTrue(page.awaitJs("\"e2\"").contains("{\"code\":0,\"body\":{\"error\":"));
    }
}
