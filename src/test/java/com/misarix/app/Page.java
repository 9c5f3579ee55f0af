package com.misarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The page's side of MainActivity, as the tests reach it under Robolectric. */
final class Page {
    static final String HOST = "https://appassets.androidplatform.net";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = webOf(activity);
    }

    /** The WebView that fills the activity's screen. */
    static WebView webOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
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
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
    }

    static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The arguments of the last YueNative.fn(...) call that the app fired. */
    JSONArray args(String fn) throws Exception {
        String js = lastJs();
        String call = "window.YueNative." + fn + "(";
        int at = js.lastIndexOf(call);
        if (at < 0) throw new AssertionError("no " + fn + " in " + js);
        return new JSONArray("[" + js.substring(at + call.length(), js.lastIndexOf(");}catch")) + "]");
    }

    /** The payload of the reply to rid, from the last evaluated script. */
    JSONObject reply(String rid) throws Exception {
        String js = lastJs();
        String call = "window.__yueReply(\"" + rid + "\",";
        if (js == null || !js.contains(call)) throw new AssertionError("no reply to " + rid + " in " + js);
        return (JSONObject) new JSONTokener(js.substring(js.indexOf(call) + call.length())).nextValue();
    }

    /** The picker that the app started last. */
    Intent picker() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) throw new AssertionError("no picker started");
        return started.intent;
    }

    /** Answers a picker as the system does. */
    void answer(Intent picker, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(picker, resultCode, data);
        idle();
    }

    static String text(WebResourceResponse r) throws Exception {
        try (InputStream in = r.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
