/*
 * Wraps the Android system TextToSpeech engine for a caller that speaks one text at a time and
 * learns the outcome through Callback. The constructor starts engine creation, which finishes
 * asynchronously; until the init listener reports success, isReady is false and speak reports an
 * error instead of speaking. speak applies rate, pitch, voice and volume, queues the text under
 * its id and remembers the arguments; pause stops the engine but keeps them, so resume speaks the
 * same whole text again from its start, while stop clears them. After shutdown the engine is gone
 * and speak only reports errors.
 */
package com.misarix.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Android 系统 TextToSpeech 宿主。
 *
 * <p>封装系统 {@link TextToSpeech}：朗读前把语速/音调/音量/音色参数施加到引擎，
 * 播毕/出错通过 {@link Callback} 回调。语音列表中 zh 语言段优先，其余追后。
 */
public class TtsHost {

    /** 播毕/出错/语音列表就绪的回调。 */
    public interface Callback {
        /**
         * Also called at once by speak for blank text, without any engine call.
         */
        void onDone(String ttsId);

        /**
         * The id is "" when engine initialisation failed.
         */
        void onError(String message, String ttsId);

        /** 语音列表就绪；每个元素含 {id, name, lang}。 */
        void onVoices(List<Map<String, String>> voices);
    }

    private static final String TAG = "YueTts";

    private final Context ctx;
    private final Callback cb;
    private TextToSpeech tts;
    /**
     * Set only inside the init listener, so it stays false until the engine reports its status.
     */
    private boolean ready;

    // 续播（resume）所需：记住上一段
    private String lastText;
    /**
     * Kept together with the fields below so resume can repeat the last speak call with the same
     * id and settings.
     */
    private String lastId;
    private float lastRate = 1.0f;
    private float lastPitch = 1.0f;
    private float lastVolume = 1.0f;

    public TtsHost(Context context, Callback callback) {
        // Holds the application context rather than the given one, which may be an Activity.
        this.ctx = context.getApplicationContext();
        this.cb = callback;
        init();
    }

    private void init() {
        tts = new TextToSpeech(ctx, status -> {
            if (status == TextToSpeech.SUCCESS) {
                ready = true;
                // 设默认语言为中文，不支持时退回系统默认语言；失败不影响可用性
                try {
                    // Simplified Chinese first; when its data is missing or unsupported the
                    // device's default locale is used, and errors here leave the engine usable.
                    int lr = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    if (lr == TextToSpeech.LANG_MISSING_DATA || lr == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(Locale.getDefault());
                    }
                } catch (Exception ignored) {}
                // Registered only after a successful init, so no progress events are forwarded
                // before then.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) {}
                    @Override public void onDone(String utteranceId) {
                        if (cb != null) cb.onDone(utteranceId);
                    }
                    @Override @Deprecated public void onError(String utteranceId) {
                        if (cb != null) cb.onError("TTS error", utteranceId);
                    }
                    @Override public void onError(String utteranceId, int errorCode) {
                        if (cb != null) cb.onError("TTS error " + errorCode, utteranceId);
                    }
                    // Utterances cut off by pause or stop end here and forward nothing, so the
                    // callback hears neither done nor error for them.
                    @Override public void onStop(String utteranceId, boolean interrupted) {}
                });
            } else {
                ready = false;
                if (cb != null) cb.onError("系统 TTS 初始化失败", "");
            }
        });
    }

    public boolean isReady() {
        // Both checks are needed because shutdown nulls tts and clears ready.
        return ready && tts != null;
    }

    /** 当前可用语音列表，zh 语言段优先（名字序），其余追后。
     *  每个元素 {id, name, lang}，id 即 Voice 名，传回 speak() 即可换音色。 */
    public List<Map<String, String>> voices() {
        List<Map<String, String>> result = new ArrayList<>();
        if (!isReady()) return result;
        try {
            Set<Voice> vs = tts.getVoices();
            if (vs == null) return result;
            List<Map<String, String>> zh = new ArrayList<>();
            List<Map<String, String>> other = new ArrayList<>();
            for (Voice v : vs) {
                if (v == null) continue;
                String name = v.getName() != null ? v.getName() : "";
                String lang = v.getLocale() != null ? v.getLocale().toLanguageTag() : "";
                Map<String, String> m = new HashMap<>();
                m.put("id", name);
                // Display text is the voice name plus its language tag, e.g. "x · zh-CN"; the bare
                // name in id is what speak matches.
                m.put("name", name + (lang.isEmpty() ? "" : " · " + lang));
                m.put("lang", lang);
                // Tags such as "zh-CN" and "zh-TW" go to the first group; everything else follows.
                if (lang.toLowerCase(Locale.ROOT).startsWith("zh")) zh.add(m); else other.add(m);
            }
            Comparator<Map<String, String>> cmp = (a, b) ->
                String.valueOf(a.get("name")).compareToIgnoreCase(String.valueOf(b.get("name")));
            zh.sort(cmp);
            other.sort(cmp);
            result.addAll(zh);
            result.addAll(other);
        } catch (Exception e) {
            // An exception leaves the result empty, because it is filled only after both groups
            // are sorted.
            Log.w(TAG, "voices", e);
        }
        return result;
    }

    public void speak(String text, String voiceName, float rate, float pitch, float volume, String ttsId) {
        if (text == null || text.trim().isEmpty()) {
            // Blank input counts as finished immediately, so a caller advancing on onDone keeps
            // moving.
            if (cb != null) cb.onDone(ttsId);
            return;
        }
        if (!isReady()) {
            if (cb != null) cb.onError("系统 TTS 不可用", ttsId);
            return;
        }
        // Stored before speaking, so resume repeats these arguments even if this attempt fails.
        lastText = text; lastId = ttsId; lastRate = rate; lastPitch = pitch; lastVolume = volume;
        try {
            // Rate and pitch are floored at 0.1 with no upper bound; 0 becomes 0.1.
            tts.setSpeechRate(Math.max(0.1f, rate));
            tts.setPitch(Math.max(0.1f, pitch));
            // 指定音色（不匹配则忽略，沿用当前）
            if (voiceName != null && !voiceName.isEmpty()) {
                try {
                    Set<Voice> vs = tts.getVoices();
                    if (vs != null) for (Voice v : vs) {
                        // Exact name match; when nothing matches the current voice stays, and a
                        // chosen voice stays set for later calls, including resume, which passes
                        // "".
                        if (v != null && voiceName.equals(v.getName())) { tts.setVoice(v); break; }
                    }
                } catch (Exception ignored) {}
            }
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ttsId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Volume is clamped to the range 0 to 1 and is not applied on versions before API
                // 26.
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0f, Math.min(1f, volume)));
            }
            // QUEUE_ADD appends after anything still queued instead of interrupting it.
            int r = tts.speak(text, TextToSpeech.QUEUE_ADD, params, ttsId);
            if (r != TextToSpeech.SUCCESS && cb != null) cb.onError("speak failed " + r, ttsId);
        } catch (Exception e) {
            if (cb != null) cb.onError(String.valueOf(e.getMessage()), ttsId);
        }
    }

    public void pause() {
        // Stopping clears the engine's queue; only the last text is kept for resume.
        try { if (isReady()) tts.stop(); } catch (Exception ignored) {}
    }

    public void resume() {
        // Replays the full last text from the start with the current voice; it does nothing after
        // stop or before any speak.
        if (lastText != null && isReady()) speak(lastText, "", lastRate, lastPitch, lastVolume, lastId);
    }

    public void stop() {
        try { if (isReady()) tts.stop(); } catch (Exception ignored) {}
        lastText = null; lastId = null;
    }

    public void shutdown() {
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
        tts = null; ready = false;
    }
}
