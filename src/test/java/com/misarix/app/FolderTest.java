package com.misarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(FakeDocs.AUTHORITY, "root");

    @Test
    public void pickedFolderReachesThePage() throws Exception {
        Page page = new Page();
        page.post("{\"type\":\"pickPath\"}");
        Intent picker = page.picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        page.answer(picker, Activity.RESULT_OK, new Intent().setData(TREE));
        assertEquals(new JSONArray().put("dir").put(TREE.toString()).toString(),
                page.args("onPathPicked").toString());

        page.post("{\"type\":\"pickPath\",\"kind\":\"file\"}");
        assertEquals("Android 端请通过「自定义服务」配置离线语音", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }

    @Test
    public void piperModelsListsOnnxFilesUpToFourLevelsDown() throws Exception {
        FakeDocs.hold("root", "root/zh_CN-huayan.onnx", "root/readme.txt", "root/a", "root/a/VOICE_JA.ONNX",
                "root/a/b", "root/a/b/c", "root/a/b/c/d", "root/a/b/c/d/en_US-amy.onnx",
                "root/a/b/c/d/e", "root/a/b/c/d/e/ko-deep.onnx");
        Robolectric.buildContentProvider(FakeDocs.class).create(FakeDocs.AUTHORITY);
        Page page = new Page();
        page.post("{\"type\":\"piperModels\",\"rid\":\"m1\",\"dir\":\"" + TREE + "\"}");
        JSONObject reply = page.reply("m1");
        assertTrue(reply.getBoolean("ok"));
        JSONArray items = reply.getJSONArray("items");
        String[][] expected = {
            {"zh_CN-huayan", "zh-CN", "root/zh_CN-huayan.onnx"},
            {"VOICE_JA", "ja-JP", "root/a/VOICE_JA.ONNX"},
            {"en_US-amy", "en-US", "root/a/b/c/d/en_US-amy.onnx"},
        };
        assertEquals(items.toString(), expected.length, items.length());
        for (int i = 0; i < expected.length; i++) {
            JSONObject item = items.getJSONObject(i);
            assertEquals(expected[i][0], item.getString("id"));
            assertEquals(expected[i][0], item.getString("name"));
            assertEquals(expected[i][1], item.getString("lang"));
            assertEquals(DocumentsContract.buildDocumentUriUsingTree(TREE, expected[i][2]).toString(),
                    item.getString("path"));
        }

        page.post("{\"type\":\"piperModels\",\"rid\":\"m2\",\"dir\":\"file:///sdcard/voices\"}");
        assertEquals("{\"ok\":true,\"items\":[]}", page.reply("m2").toString());
    }
}
