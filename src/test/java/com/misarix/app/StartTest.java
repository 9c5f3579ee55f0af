/*
 * Robolectric test that builds a Page, checks that it opens the bundled index page and registers
 * the YueAndroid JavaScript interface, then asks page.get for URLs to check which ones it serves
 * and how.
 */
package com.misarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsAndServesThePageWithTheBootScripts() throws Exception {
        Page page = new Page();
        assertEquals(Page.HOST + "/assets/www/index.html", shadowOf(page.web).getLastLoadedUrl());
        assertNotNull(shadowOf(page.web).getJavascriptInterface("YueAndroid"));

        WebResourceResponse index = page.get(Page.HOST + "/assets/www/index.html");
        assertEquals("no-store", index.getResponseHeaders().get("Cache-Control"));
        String html = Page.text(index);
        int bridge = html.indexOf("window.__yueReply");
        int net = html.indexOf("window.__YUE_NET={proxy:'/__yue_proxy'");
        // bridge > 0 also rules out -1 for a missing script. The reply script must come before the
        // network settings, and both must come before </head>. The html is the failure message, so
        // a failed run shows the served page.
        assertTrue(html, bridge > 0 && net > bridge && html.indexOf("</head>") > net);

        // Even on Page.HOST, sw.js is expected to get a 404 response, not the asset.
        assertEquals(404, page.get(Page.HOST + "/assets/www/sw.js").getStatusCode());
        // A URL on any other host must get null from page.get rather than a response.
        assertNull(page.get("https://example.com/assets/www/index.html"));
    }
}
