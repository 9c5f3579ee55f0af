package com.misarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The page's side of MainActivity, as the tests reach it under Robolectric. */
final class Page {
    static final String HOST = "https://appassets.androidplatform.net";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    Page() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Posts a message as the page does, through the registered YueAndroid object. */
    void post(String json) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("YueAndroid");
        Method m = bridge.getClass().getMethod("postMessage", String.class);
        m.setAccessible(true);
        m.invoke(bridge, json);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastJs() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Idles the main looper until the last evaluated script holds the text, for replies sent from other threads. */
    String awaitJs(String text) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            String js = lastJs();
            if (js != null && js.contains(text)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no script with " + text + ", last: " + lastJs());
    }

    WebResourceResponse get(String url) {
        return get(web, url);
    }

    /** Asks the WebView's client for a URL, as the WebView does for every request. */
    static WebResourceResponse get(WebView web, String url) {
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }

    static String text(WebResourceResponse r) throws Exception {
        try (InputStream in = r.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
