package com.misarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Before
    public void documents() {
        FakeDocs.hold("root/a.txt", "root/my book.epub");
        Robolectric.buildContentProvider(FakeDocs.class).create(FakeDocs.AUTHORITY);
    }

    private static Intent picked(Uri... uris) {
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** The files that the last onFilesPicked handed to the page; each served URL returns the file. */
    private static JSONArray importedAndServed(Page page) throws Exception {
        JSONArray files = new JSONArray(page.args("onFilesPicked").getString(0));
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            assertTrue(f.getString("url"), f.getString("url").startsWith(Page.HOST + "/import/"));
            assertEquals("content of root/" + f.getString("name"), Page.text(page.get(f.getString("url"))));
        }
        return files;
    }

    @Test
    public void pickedFilesAreCopiedAndServed() throws Exception {
        Page page = new Page();
        page.post("{\"type\":\"pickFiles\"}");
        Intent picker = page.picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        page.answer(picker, Activity.RESULT_OK,
                picked(FakeDocs.document("root/a.txt"), FakeDocs.document("root/my book.epub")));
        JSONArray files = importedAndServed(page);
        assertEquals(2, files.length());
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));
        assertTrue(files.getJSONObject(1).getString("url").endsWith("/my%20book.epub"));
    }

    @Test
    public void nothingReadableShowsAToast() throws Exception {
        Page page = new Page();
        page.post("{\"type\":\"pickFiles\"}");
        page.answer(page.picker(), Activity.RESULT_OK, picked(Uri.fromFile(new File("/nonexistent/x.txt"))));
        assertEquals("没有可导入的文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openWithImportsAtLaunchAndOnNewIntent() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_VIEW, FakeDocs.document("root/a.txt")));
        assertNull(page.lastJs());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("a.txt", importedAndServed(page).getJSONObject(0).getString("name"));

        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, FakeDocs.document("root/my book.epub")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        JSONArray files = importedAndServed(page);
        assertEquals(1, files.length());
        assertEquals("my book.epub", files.getJSONObject(0).getString("name"));
    }

    private static FileChooserParams mode(int mode) {
        return new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void pageFileInputGetsThePickedUrisOrNull() {
        Page page = new Page();
        WebChromeClient chrome = shadowOf(page.web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        assertTrue(chrome.onShowFileChooser(page.web, callback, mode(FileChooserParams.MODE_OPEN_MULTIPLE)));
        Intent picker = page.picker();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = FakeDocs.document("root/a.txt");
        Uri b = FakeDocs.document("root/my book.epub");
        page.answer(picker, Activity.RESULT_OK, picked(a, b));
        assertEquals(List.of(a, b), List.of(answers.get(0)));

        chrome.onShowFileChooser(page.web, callback, mode(FileChooserParams.MODE_OPEN));
        picker = page.picker();
        assertFalse(picker.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        page.answer(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }
}
