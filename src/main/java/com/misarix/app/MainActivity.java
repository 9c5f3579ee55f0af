/*
 * Hosts one full-screen WebView that loads a bundled web app from a virtual https origin and links
 * it to native features. Requests on that origin pass through shouldInterceptRequest. Proxy paths
 * go to NetProxy, sw.js gets a 404, /assets/ is served by BootPathHandler (which injects bridge.js
 * into HTML), and /import/ is served from the private import folder. Pages post JSON messages
 * through the YueAndroid interface, and handle dispatches them on the UI thread to pickers,
 * speech, account calls and window flags. Results return either as calls on window.YueNative
 * through fire, or as request-id answers through reply.
 */
package com.misarix.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MisaRix";
    private static final String DOMAIN = "appassets.androidplatform.net";
    /**
     * The page sits on the host WebViewAssetLoader reserves, so every page request reaches
     * shouldInterceptRequest, and /assets/www/index.html maps to www/index.html inside the assets
     * folder.
     */
    private static final String BASE = "https://" + DOMAIN + "/assets/www/index.html";

    private WebView web;
    private TtsHost tts;
    private WebViewAssetLoader assetLoader;
    /**
     * Private directory that holds copied imports; it is served under /import/ and is created in
     * onCreate before the loader that points at it is built.
     */
    private File importRoot;
    /**
     * Callback of the page's file input, held until webFileLauncher gets a result and nulled
     * before it is answered so it is used once.
     */
    private ValueCallback<Uri[]> webFileCallback;

    /**
     * URIs from VIEW intents waiting for delayed delivery; deliverUris clears it.
     */
    private final List<Uri> pendingUris = new ArrayList<>();
    /**
     * Decoded export bytes held while the user chooses where saveLauncher should write them.
     */
    private byte[] pendingSaveBytes;

    private final ActivityResultLauncher<Intent> webFileLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                // The callback is taken and the field cleared first, so a chooser opened later
                // cannot receive this result; a cancel or an empty pick answers null.
                ValueCallback<Uri[]> cb = webFileCallback;
                webFileCallback = null;
                if (cb == null) return;
                if (r.getResultCode() != RESULT_OK || r.getData() == null) {
                    cb.onReceiveValue(null);
                    return;
                }
                Intent d = r.getData();
                List<Uri> uris = new ArrayList<>();
                // A single pick arrives in getData and a multiple pick in ClipData. A URI present
                // in both is added once.
                if (d.getData() != null) uris.add(d.getData());
                if (d.getClipData() != null) {
                    for (int i = 0; i < d.getClipData().getItemCount(); i++) {
                        Uri u = d.getClipData().getItemAt(i).getUri();
                        if (u != null && !uris.contains(u)) uris.add(u);
                    }
                }
                cb.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
            });

    /**
     * Result of pickFiles. It gathers single or multiple URIs the same way as the file-input path,
     * but copies them into the import folder through deliverUris instead of handing them to the
     * WebView; a cancel notifies nobody.
     */
    private final ActivityResultLauncher<Intent> pickLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
                Intent d = r.getData();
                List<Uri> uris = new ArrayList<>();
                if (d.getData() != null) uris.add(d.getData());
                if (d.getClipData() != null) {
                    for (int i = 0; i < d.getClipData().getItemCount(); i++) {
                        Uri u = d.getClipData().getItemAt(i).getUri();
                        if (u != null && !uris.contains(u)) uris.add(u);
                    }
                }
                deliverUris(uris);
            });

    private final ActivityResultLauncher<Intent> saveLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> {
                // Only a completed pick that carries a URI while bytes are pending writes
                // anything; after a write attempt, success or failure, the bytes are dropped.
                if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
                Uri uri = r.getData().getData();
                if (uri == null || pendingSaveBytes == null) return;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os != null) os.write(pendingSaveBytes);
                    toast("已保存");
                } catch (Exception e) {
                    toast("保存失败：" + e.getMessage());
                }
                pendingSaveBytes = null;
            });

    /**
     * Result of pickDir: the tree URI string goes to the page's onPathPicked with kind "dir", and
     * that string can come back later in a piperModels message.
     */
    private final ActivityResultLauncher<Intent> dirLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
                Uri uri = r.getData().getData();
                if (uri == null) return;
                // Persisting the read grant lets the tree be read after a restart; a failure here
                // is ignored and the URI is still reported.
                try {
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {
                }
                fire("onPathPicked", q("dir") + ", " + q(uri.toString()));
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(web);
        setContentView(root);

        // Must exist before the InternalStoragePathHandler is built on it and before deliverUris
        // copies into it.
        importRoot = new File(getFilesDir(), "import");
        if (!importRoot.exists()) importRoot.mkdirs();

        configureWebView();

        assetLoader = new WebViewAssetLoader.Builder()
                .setDomain(DOMAIN)
                .addPathHandler("/assets/",
                        new BootPathHandler(new WebViewAssetLoader.AssetsPathHandler(this)))
                .addPathHandler("/import/",
                        new WebViewAssetLoader.InternalStoragePathHandler(this, importRoot))
                .build();

        web.setWebViewClient(new WebViewClientCompat() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (url == null) return null;
                if (!DOMAIN.equals(url.getHost())) return null; // 外链走系统网络栈（直连）
                String path = url.getPath();
                if (path == null) path = "";
                // 代理路径：交给原生 NetProxy 处理
                if (NetProxy.isProxyPath(path)) {
                    return NetProxy.handle(url.toString());
                }
                // sw.js 直接返回 404
                if (path.endsWith("/sw.js")) {
                    return notFound();
                }
                // Any other path on the app host goes to the asset loader, which returns null when
                // no prefix handler matches.
                return assetLoader.shouldInterceptRequest(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String u = url.toString();
                if (u.startsWith("http://") || u.startsWith("https://")) {
                    // 我们自己的应用域名不外跳；其它外链用系统浏览器打开
                    if (u.startsWith("https://" + DOMAIN + "/")) return false;
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                    return true;
                }
                // Non-http schemes are left to the WebView's default handling.
                return false;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                // Page console output is copied to logcat; returning false keeps the default
                // console handling as well.
                if (cm != null) Log.d("YueConsole", cm.message() + " @" + cm.lineNumber());
                return false;
            }

            @Override
            public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams params) {
                // A chooser still waiting is answered with null before it is replaced, so every
                // callback WebView hands over receives a value.
                if (webFileCallback != null) webFileCallback.onReceiveValue(null);
                webFileCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Multi-select is offered only when the input element asks for it.
                if (params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                try {
                    webFileLauncher.launch(intent);
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, "文件选择器拉起失败", e);
                    // Clearing the field and returning false tells WebView no chooser was shown,
                    // so this callback is not answered later.
                    webFileCallback = null;
                    return false;
                }
            }
        });

        // Speech callbacks forward only the utterance id to the page; onError drops the message
        // text, and voice lists are fetched on request through tts.voices instead.
        tts = new TtsHost(this, new TtsHost.Callback() {
            @Override
            public void onDone(String id) {
                fire("onTtsDone", q(id));
            }

            @Override
            public void onError(String message, String id) {
                fire("onTtsError", q(id));
            }

            @Override
            public void onVoices(List<Map<String, String>> voices) {
            }
        });

        // The interface is added before loadUrl because added objects only appear on pages loaded
        // afterwards.
        web.addJavascriptInterface(new JsBridge(), "YueAndroid");
        web.loadUrl(BASE);
        // The launching intent is handled after loading starts; its delivery waits 1500 ms, and
        // fire does nothing while window.YueNative is still undefined.
        handleIncoming(getIntent());
    }

    /**
     * Text zoom is pinned at 100 so the system font scale does not resize the page, mixed content
     * is blocked, and web-contents debugging follows the app's debuggable flag.
     */
    private void configureWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setTextZoom(100);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(false);
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * 给 HTML 注入 bridge.js 内容与 __YUE_NET 配置的 WebViewAssetLoader 路径处理器。
     *   - .js / .mjs / .css / .json / .html 资源加 Cache-Control: no-store。
     */
    private final class BootPathHandler implements WebViewAssetLoader.PathHandler {
        /**
         * The AssetsPathHandler that does the actual lookup inside the assets folder.
         */
        private final WebViewAssetLoader.PathHandler inner;
        /**
         * Injection markup built on the first HTML response and reused for every later page.
         */
        private String boot;
        /**
         * Matches a js, mjs, css, json, htm or html extension at the end of the path or before ?
         * or #, ignoring case; app.JS matches, app.json5 does not.
         */
        private final Pattern NO_STORE = Pattern.compile("\\.(js|mjs|css|json|html?)([?#]|$)",
                Pattern.CASE_INSENSITIVE);

        BootPathHandler(WebViewAssetLoader.PathHandler inner) {
            this.inner = inner;
        }

        /**
         * If bridge.js cannot be read, the result is only the __YUE_NET script, and that result is
         * cached too, so the read is not retried.
         */
        private String bootScript() {
            if (boot != null) return boot;
            // 读 bridge.js 原始内容，用 <script> 包起来；无 defer，在 body 解析前执行。
            String bridgeRaw = "";
            try (InputStream is = getAssets().open("bridge.js")) {
                bridgeRaw = new String(readAll(is), StandardCharsets.UTF_8);
                // 防止 bridge.js 里出现 </script> 字面提前闭合
                bridgeRaw = bridgeRaw.replace("</script>", "<\\/script>");
            } catch (Exception e) {
                Log.w(TAG, "读取 bridge.js 失败", e);
            }
            // An unreadable or empty bridge.js yields no tag rather than an empty script element.
            String bridgeTag = bridgeRaw.isEmpty() ? ""
                    : "<script>" + bridgeRaw + "</script>";
            // 把 __YUE_NET 配置单独注入一个 inline 脚本（在 bridge.js 之后）
            String netCfg =
                    "<script>window.__YUE_NET={proxy:'/__yue_proxy',bodyInQuery:true};</script>";
            boot = bridgeTag + netCfg;
            return boot;
        }

        @Override
        public WebResourceResponse handle(String path) {
            WebResourceResponse r = inner.handle(path);
            // A missing asset stays null and is passed on unchanged.
            if (r == null) return null;
            String mime = r.getMimeType();
            // Any MIME type containing html, such as text/html, takes the injection path.
            boolean isHtml = mime != null && mime.toLowerCase().contains("html");
            if (isHtml) {
                String html = null;
                try (InputStream ds = r.getData()) {
                    html = new String(readAll(ds), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    Log.w(TAG, "boot 注入读取失败 " + path, e);
                }
                if (html == null) {
                    // The first response's stream is already closed, so a fresh response is
                    // fetched and served without injection.
                    return inner.handle(path);
                }
                // 注入到 </head> 之前；没有 </head> 时放在最前面。
                int idx = html.indexOf("</head>");
                String inject = bootScript();
                // The search is case-sensitive: for <head><title>x</title></head> the markup lands
                // just before </head>, while an upper-case </HEAD> is not found and the markup is
                // prepended.
                String patched = idx >= 0
                        ? html.substring(0, idx) + inject + html.substring(idx)
                        : inject + html;
                // The text was decoded as UTF-8, so the new response is labelled text/html in
                // UTF-8 whatever the asset declared, and it never enters the HTTP cache.
                WebResourceResponse patchedResp = new WebResourceResponse(
                        "text/html", "utf-8",
                        new java.io.ByteArrayInputStream(patched.getBytes(StandardCharsets.UTF_8)));
                patchedResp.setStatusCodeAndReasonPhrase(200, "OK");
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                patchedResp.setResponseHeaders(headers);
                return patchedResp;
            }
            // 脚本 / 样式 / JSON / HTML 资源加 no-store
            if (NO_STORE.matcher(path).find()) {
                Map<String, String> h2 = new HashMap<>();
                h2.put("Cache-Control", "no-store");
                // This replaces whatever header map the inner response carried.
                r.setResponseHeaders(h2);
            }
            return r;
        }
    }

    /** 读完整个流并关闭它。 */
    private static byte[] readAll(InputStream in) throws Exception {
        // A null stream gives an empty array; otherwise try-with-resources closes the stream even
        // when reading throws.
        if (in == null) return new byte[0];
        try (InputStream src = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = src.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }

    private static WebResourceResponse notFound() {
        // Empty 404 with no headers, so a fetch of sw.js fails instead of reaching the asset
        // folder.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                new HashMap<>(), new java.io.ByteArrayInputStream(new byte[0]));
    }

    /**
     * JavaScript-interface methods run on a WebView background thread, so postMessage hands each
     * message to the UI thread before it touches views or launchers.
     */
    private final class JsBridge {
        @JavascriptInterface
        public void postMessage(String raw) {
            runOnUiThread(() -> handle(raw));
        }
    }

    private void handle(String raw) {
        try {
            // Parses one JSON message and switches on its type; unknown types are ignored, and a
            // parse or handler exception is only logged. rid identifies the request for reply, and
            // messages without one get no answer.
            JSONObject msg = new JSONObject(raw);
            String type = msg.optString("type", "");
            String rid = msg.optString("rid", "");
            switch (type) {
                case "pickFiles":
                    pickFiles();
                    break;
                case "pickPath":
                    // kind defaults to dir; any other kind shows a toast instead of opening a
                    // picker.
                    if ("dir".equals(msg.optString("kind", "dir"))) pickDir();
                    else toast("Android 端请通过「自定义服务」配置离线语音");
                    break;
                case "saveFile":
                    // Missing fields default to backup.json and an empty payload.
                    saveFile(msg.optString("name", "backup.json"), msg.optString("base64", ""));
                    break;
                case "openExternal": {
                    String u = msg.optString("url", "");
                    // Only URLs beginning with http are handed to a viewer activity.
                    if (u.startsWith("http")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
                    break;
                }
                case "keepScreenOn":
                    keepScreenOn(msg.optBoolean("on", false));
                    break;
                case "piperModels": {
                    JSONArray items = new JSONArray();
                    try {
                        String uri = msg.optString("dir", "");
                        if (!uri.isEmpty() && uri.startsWith("content://")) {
                            items = DocumentScanner.scanOnnx(this, Uri.parse(uri));
                        }
                    } catch (Exception ignored) {}
                    JSONObject r = new JSONObject();
                    r.put("ok", true);
                    r.put("items", items);
                    reply(rid, r);
                    break;
                }
                case "tts.voices": {
                    JSONObject r = new JSONObject();
                    // ok reflects whether the speech engine is ready, and items may then be empty.
                    r.put("ok", tts.isReady());
                    r.put("items", toArray(tts.voices()));
                    reply(rid, r);
                    break;
                }
                case "tts.speak":
                    // Rate, pitch and volume default to 1.0 and are narrowed to float.
                    tts.speak(msg.optString("text", ""), msg.optString("voice", ""),
                            (float) msg.optDouble("rate", 1.0), (float) msg.optDouble("pitch", 1.0),
                            (float) msg.optDouble("volume", 1.0), msg.optString("id", ""));
                    break;
                case "tts.pause":
                    tts.pause();
                    break;
                case "tts.resume":
                    tts.resume();
                    break;
                case "tts.stop":
                    tts.stop();
                    break;
                case "tts.synth": {
                    // Android 端无本地可执行引擎，明确回 ok:false。
                    JSONObject r = new JSONObject();
                    r.put("ok", false);
                    r.put("error", "Android 不支持本地可执行语音引擎，请使用在线/自定义接口");
                    reply(rid, r);
                    break;
                }
                case "accountCall": {
                    // 在原生侧发起账号 API 请求。
                    String method = msg.optString("method", "GET");
                    String path = msg.optString("path", "");
                    JSONObject body = msg.optJSONObject("body");
                    // body is null when the field is absent or is not a JSON object.
                    accountCall(rid, method, path, body);
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "bridge", e);
        }
    }

    /** 异步调用账号 API，回填 {code, body} 给 JS。成功（2xx）后把 sh_sid 镜像成 WebView 全局 Cookie。 */
    private void accountCall(String rid, String method, String path, JSONObject body) {
        // An empty method becomes GET and a null path becomes empty before the work moves to the
        // yue-account thread.
        final String fm = method == null || method.isEmpty() ? "GET" : method;
        final String fp = path == null ? "" : path;
        new Thread(() -> {
            YueAccount a = YueAccount.get(this);
            YueAccount.Result r = a.call(fm, fp, body);
            JSONObject out = new JSONObject();
            try {
                out.put("code", r.code);
                // A null or empty body becomes {}; a body such as [1,2] makes the JSONObject
                // constructor throw, and the catch replies with the same code and an error object.
                out.put("body", (r.body == null || r.body.isEmpty())
                        ? new JSONObject() : new JSONObject(r.body));
            } catch (Exception ex) {
                // body 不是合法 JSON 时回传错误说明
                try { out.put("code", r.code); out.put("body", new JSONObject().put("error", "服务器返回的不是 JSON")); }
                catch (Exception ignored) {}
            }
            // 2xx 后把 sh_sid 镜像成 WebView 全局 Cookie，统一登录态
            if (r.code >= 200 && r.code < 300) mirrorAccountCookie();
            // Mirroring runs before reply, so the cookie is already stored when the page reads the
            // answer.
            reply(rid, out);
        }, "yue-account").start();
    }

    /** 把 YueAccount 维护的 sh_sid 写进 WebView 共享 CookieManager。 */
    private void mirrorAccountCookie() {
        // Reads the session id that YueAccount holds; an empty id leaves the cookie store
        // untouched. The secure attribute keeps the cookie on https only, and flush writes it to
        // storage at once.
        try {
            YueAccount a = YueAccount.get(this);
            String sid = a.sessionId();
            if (sid.isEmpty()) return;
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            cm.setCookie(a.baseUrl(), "sh_sid=" + sid + "; path=/; secure");
            cm.flush();
        } catch (Exception e) {
            Log.w(TAG, "account mirror cookie: " + e.getMessage());
        }
    }

    private void pickFiles() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "text/plain", "application/epub+zip", "application/pdf",
                    "application/x-mobipocket-ebook",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "text/html", "text/markdown", "*/*"});
            pickLauncher.launch(intent);
        } catch (Exception e) {
            toast("无法打开文件选择器：" + e.getMessage());
        }
    }

    private void handleIncoming(Intent intent) {
        if (intent == null) return;
        // Only ACTION_VIEW with data is taken; any other action, including a plain launch, is
        // ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                pendingUris.add(uri);
                // Delivery waits 1500 ms on the WebView's handler, and the list is copied when the
                // task runs, so it holds every URI queued by then.
                web.postDelayed(() -> deliverUris(new ArrayList<>(pendingUris)), 1500);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent.
        setIntent(intent);
        handleIncoming(intent);
    }

    /**
     * Each URI is copied into its own folder named by a UUID with dashes removed (32 hex
     * characters), so files with the same name from different imports do not overwrite each other.
     * The page receives each name with an https URL that the /import/ handler serves.
     */
    private void deliverUris(List<Uri> uris) {
        pendingUris.clear();
        JSONArray arr = new JSONArray();
        for (Uri u : uris) {
            try {
                String name = queryName(u);
                String token = UUID.randomUUID().toString().replace("-", "");
                File dir = new File(importRoot, token);
                if (!dir.exists()) dir.mkdirs();
                copy(u, new File(dir, name));
                JSONObject it = new JSONObject();
                it.put("name", name);
                it.put("url", "https://" + DOMAIN + "/import/" + token + "/" + Uri.encode(name));
                arr.put(it);
            } catch (Exception e) {
                // A failing file is logged and skipped while the others still import.
                Log.w(TAG, "import", e);
            }
        }
        // An empty result, including an empty input list, shows a toast and fires nothing.
        if (arr.length() == 0) {
            toast("没有可导入的文件");
            return;
        }
        // The array is passed as a quoted JSON string, so the page receives a string that it must
        // parse.
        fire("onFilesPicked", q(arr.toString()));
    }

    /**
     * Falls back from the provider's display name to the URI's last path segment, then to
     * book.dat. Slashes and backslashes become underscores so the name stays a single file inside
     * its token folder; a/b.txt becomes a_b.txt.
     */
    private String queryName(Uri uri) {
        String r = null;
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) r = c.getString(i);
            }
        } catch (Exception ignored) {
        }
        if (r == null) r = uri.getLastPathSegment();
        if (r == null) r = "book.dat";
        return r.replace("/", "_").replace("\\", "_");
    }

    /**
     * Both streams are closed by try-with-resources; a null input stream throws, and deliverUris
     * logs that file and skips it.
     */
    private void copy(Uri from, File to) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            if (in == null) throw new Exception("无法读取文件");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Decoding comes first, so bad base64 throws and shows the export-failed toast before any
     * picker opens. The document is created as application/json whatever the name, and
     * saveLauncher writes the bytes.
     */
    private void saveFile(String name, String base64) {
        try {
            pendingSaveBytes = Base64.decode(base64, Base64.DEFAULT);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_TITLE, name);
            saveLauncher.launch(intent);
        } catch (Exception e) {
            toast("导出失败：" + e.getMessage());
        }
    }

    private void pickDir() {
        try {
            // The chosen tree arrives in dirLauncher.
            dirLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
        } catch (Exception e) {
            toast("无法打开目录选择器");
        }
    }

    /**
     * When called from handle this is already on the UI thread, where runOnUiThread runs the task
     * at once.
     */
    private void keepScreenOn(boolean on) {
        runOnUiThread(() -> {
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /**
     * Runs window.YueNative.<fn>(jsArg) only when both the object and the function exist, inside
     * try/catch, so a page that is not ready or a handler that throws stays silent. jsArg must
     * already be valid JavaScript; callers build it with q. fire("onTtsDone", q("u1")) runs
     * window.YueNative.onTtsDone("u1").
     */
    private void fire(String fn, String jsArg) {
        runOnUiThread(() -> {
            try {
                String js = "window.YueNative && window.YueNative." + fn
                        + " && window.YueNative." + fn + "(" + jsArg + ");";
                web.evaluateJavascript("try{" + js + "}catch(e){}", null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Without a rid nothing is sent. The payload is inlined as a JSON literal, which is valid
     * JavaScript, and passed with the quoted rid to window.__yueReply. Evaluation is posted to the
     * UI thread, so the account thread can call this directly.
     */
    private void reply(String rid, JSONObject payload) {
        if (rid == null || rid.isEmpty()) return;
        runOnUiThread(() -> {
            try {
                web.evaluateJavascript(
                        "try{window.__yueReply(" + q(rid) + "," + payload.toString() + ")}catch(e){}", null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * JSON quoting produces an escaped JavaScript string literal; null becomes "".
     */
    private static String q(String value) {
        return JSONObject.quote(value == null ? "" : value);
    }

    /**
     * A null list gives []; each voice map becomes an object with id, name and lang, and a null
     * value leaves that key out.
     */
    private static JSONArray toArray(List<Map<String, String>> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (Map<String, String> m : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", m.get("id"));
                o.put("name", m.get("name"));
                o.put("lang", m.get("lang"));
            } catch (Exception ignored) {
            }
            arr.put(o);
        }
        return arr;
    }

    private void toast(String msg) {
        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only leaves the activity when no history
        // remains.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine before the activity is torn down; tts is null if onCreate
        // never reached its creation.
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

}
