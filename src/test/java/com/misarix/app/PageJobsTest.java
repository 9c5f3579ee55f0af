package com.misarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The smaller jobs: backup, links, keeping the screen on, the back key and console messages. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    @Test
    public void exportWritesTheDecodedBackup() throws Exception {
        Page page = new Page();
        String json = "{\"k\":\"值\"}";
        page.post("{\"type\":\"saveFile\",\"name\":\"backup.json\",\"base64\":\""
                + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "\"}");
        Intent picker = page.picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("backup.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(page.activity.getCacheDir(), "backup.json");
        page.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals(json, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        page.post("{\"type\":\"saveFile\",\"name\":\"backup.json\",\"base64\":\"A\"}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导出失败"));
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }

    @Test
    public void linksOpenInTheBrowserButTheAppsOwnHostStays() throws Exception {
        Page page = new Page();
        page.post("{\"type\":\"openExternal\",\"url\":\"https://example.com/a\"}");
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        WebViewClient client = shadowOf(page.web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page.web, Page.request("https://example.org/b")));
        assertEquals("https://example.org/b", shadowOf(page.activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(page.web, Page.request(Page.HOST + "/assets/www/index.html")));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFlag() throws Exception {
        Page page = new Page();
        page.post("{\"type\":\"keepScreenOn\",\"on\":true}");
        int flags = page.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.post("{\"type\":\"keepScreenOn\",\"on\":false}");
        flags = page.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        Page page = new Page();
        shadowOf(page.web).setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.web).getGoBackInvocations());
        assertFalse(page.activity.isFinishing());

        shadowOf(page.web).setCanGoBack(false);
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.web).getGoBackInvocations());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void consoleMessagesAreLogged() {
        Page page = new Page();
        shadowOf(page.web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "index.html", 7, ConsoleMessage.MessageLevel.LOG));
        assertEquals("hello @7", ShadowLog.getLogsForTag("YueConsole").get(0).msg);
    }
}
