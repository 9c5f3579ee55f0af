/*
 * Collects model files from a user-granted storage-access-framework folder into a JSON array.
 * scanOnnx resolves the tree URI and passes the root to walk at depth 0, and walk recurses into
 * subfolders, appending one entry per .onnx file to the shared array. Any exception ends the scan,
 * but entries already appended are kept.
 */
package com.misarix.app;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAF 目录扫描器 — 用 DocumentFile API 递归遍历用户授权的目录，
 * 找出所有 .onnx 文件，返回 [{id, name, lang, path}] JSON 数组。
 *
 * lang 字段按文件名中的关键字猜测：
 *   zh/cn/chinese → zh-CN, en/gb → en-US, ja → ja-JP, ko → ko-KR，否则为空
 */
public final class DocumentScanner {

    private DocumentScanner() {}

    /**
     * 扫描 treeUri 指定的 SAF 目录，递归查找所有 .onnx 文件。
     * @return JSON 数组，格式：[{"id":"...","name":"...","lang":"...","path":"content://..."}, ...]
     */
    public static JSONArray scanOnnx(Context ctx, Uri treeUri) {
        JSONArray results = new JSONArray();
        try {
            DocumentFile dir = DocumentFile.fromTreeUri(ctx, treeUri);
            if (dir == null) return results;
            // Depth 0 is the root, so with the cutoff in walk the root and four nested levels are
            // scanned.
            walk(dir, results, 0);
        } catch (Exception e) {
            // best-effort：返回已扫到的
        }
        return results;
    }

    /** 递归遍历目录树。 */
    private static void walk(DocumentFile dir, JSONArray out, int depth) {
        if (dir == null || depth > 4) return;  // 最深 4 级子目录
        DocumentFile[] children = dir.listFiles();
        if (children == null) return;

        for (DocumentFile child : children) {
            if (child == null) continue;
            if (child.isDirectory()) {
                walk(child, out, depth + 1);
            } else {
                String name = child.getName();
                if (name != null && name.toLowerCase().endsWith(".onnx")) {
                    // The suffix check ignores case, so "Voice.ONNX" becomes "Voice"; dropping
                    // exactly five characters relies on that check.
                    String modelName = name.substring(0, name.length() - 5);  // 去掉 .onnx
                    String lang = guessLang(modelName);
                    try {
                        JSONObject entry = new JSONObject();
                        // id and name hold the same base name, so files with the same name in
                        // different folders share an id and differ only in path.
                        entry.put("id", modelName);
                        entry.put("name", modelName);
                        entry.put("path", child.getUri().toString());
                        entry.put("lang", lang);
                        out.put(entry);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    private static String guessLang(String modelName) {
        String lower = modelName.toLowerCase();
        // Checks run in order and the first substring hit wins, so "ko_en" yields en-US because
        // "en" is tested before "ko".
        if (lower.contains("zh") || lower.contains("cn") || lower.contains("chinese")) return "zh-CN";
        if (lower.contains("en") || lower.contains("gb")) return "en-US";
        if (lower.contains("ja")) return "ja-JP";
        if (lower.contains("ko")) return "ko-KR";
        return "";
    }
}
