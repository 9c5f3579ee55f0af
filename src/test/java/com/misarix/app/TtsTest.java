/*
 * Robolectric tests that drive the text-to-speech bridge by posting JSON messages through
 * Page.post. They check the results through Page.reply for messages carrying a rid, Page.lastJs
 * for callbacks such as onTtsDone and onTtsError, and the ShadowTextToSpeech state. A test makes
 * the engine ready by calling the captured OnInitListener with SUCCESS. The error test first
 * speaks before that call to cover the not-ready case.
 */
package com.misarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TtsTest {

    /**
     * Builds a voice with normal quality and latency, no network requirement and no feature set.
     */
    private static Voice voice(String name, Locale locale) {
        return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
    }

    /**
     * Shadow of the newest TextToSpeech, which is the one the latest new Page() created, so call
     * it only after building the Page.
     */
    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void voicesListZhFirstAndSpeakReportsDone() throws Exception {
        // Voices must be added before the Page exists. English goes in first, so the order checked
        // below shows Chinese sorted ahead rather than insertion order.
        ShadowTextToSpeech.addVoice(voice("a-en", Locale.US));
        ShadowTextToSpeech.addVoice(voice("z-zh", Locale.SIMPLIFIED_CHINESE));
        Page page = new Page();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

        page.post("{\"type\":\"tts.voices\",\"rid\":\"v1\"}");
        JSONObject reply = page.reply("v1");
        JSONArray items = reply.getJSONArray("items");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("z-zh", items.getJSONObject(0).getString("id"));
        // Locale.SIMPLIFIED_CHINESE has the language tag zh-CN, which the reply is expected to
        // carry as lang.
        assertEquals("zh-CN", items.getJSONObject(0).getString("lang"));
        assertEquals("a-en", items.getJSONObject(1).getString("id"));

        page.post("{\"type\":\"tts.speak\",\"text\":\"你好\",\"voice\":\"a-en\",\"rate\":1.5,\"volume\":0.5,\"id\":\"s1\"}");
        assertEquals("你好", engine().getLastSpokenText());
        assertEquals("a-en", engine().getCurrentVoice().getName());
        // setSpeechRate stores the rate as an integer percentage in the engine's private mParams
        // bundle, so rate 1.5 reads back as 150. Volume travels in the per-utterance params of
        // speak instead.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        // The shadow engine does not report progress by itself, yet done for s1 is expected to
        // reach the page by this point.
        assertTrue(page.lastJs(), page.lastJs().contains("onTtsDone(\"s1\")"));

        // Text that is only a space must still end with onTtsDone for its id.
        page.post("{\"type\":\"tts.speak\",\"text\":\" \",\"id\":\"s2\"}");
        assertTrue(page.lastJs().contains("onTtsDone(\"s2\")"));
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        Page page = new Page();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.post("{\"type\":\"tts.speak\",\"text\":\"第一段\",\"pitch\":1.2,\"volume\":0.4,\"id\":\"p1\"}");
        page.post("{\"type\":\"tts.pause\"}");
        // Pause is expected to stop the engine.
        assertTrue(engine().isStopped());
        page.post("{\"type\":\"tts.resume\"}");
        // Resume speaks the paused text again, giving a second spoken entry. Its pitch 1.2 (stored
        // as 120, like the rate) and volume 0.4 must carry over from the original request.
        assertEquals(2, engine().getSpokenTextList().size());
        assertEquals("第一段", engine().getLastSpokenText());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

        page.post("{\"type\":\"tts.stop\"}");
        // After stop, resume must speak nothing, so the spoken list stays at 2.
        page.post("{\"type\":\"tts.resume\"}");
        assertEquals(2, engine().getSpokenTextList().size());
    }

    @Test
    public void errorsReachThePageWithTheUtteranceId() throws Exception {
        Page page = new Page();
        // Speaking before onInit has run must report onTtsError with the request's id.
        page.post("{\"type\":\"tts.speak\",\"text\":\"还没就绪\",\"id\":\"u1\"}");
        assertTrue(page.lastJs(), page.lastJs().contains("onTtsError(\"u1\")"));

        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // An engine error for u2 from the progress listener must also reach the page as onTtsError
        // with that id once Page.idle() has run.
        engine().getUtteranceProgressListener().onError("u2", TextToSpeech.ERROR_SYNTHESIS);
        Page.idle();
        assertTrue(page.lastJs(), page.lastJs().contains("onTtsError(\"u2\")"));
    }

    @Test
    public void localSynthAnswersNotOk() throws Exception {
        Page page = new Page();
        // tts.synth must answer its rid with ok false and an error text that starts with the fixed
        // message below.
        page.post("{\"type\":\"tts.synth\",\"rid\":\"y1\",\"text\":\"你好\"}");
        JSONObject reply = page.reply("y1");
        assertFalse(reply.getBoolean("ok"));
        assertTrue(reply.getString("error").startsWith("Android 不支持本地可执行语音引擎"));
    }
}
