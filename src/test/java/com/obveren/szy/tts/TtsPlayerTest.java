/*
 * Checks how TtsPlayer keeps its synthesizer and isIdle by running the main looper one task at a
 * time, which works because SpeechSynthesizer posts onInit, onSpeakBegin and onCompleted there as
 * separate messages.
 */
package com.obveren.szy.tts;

import android.content.Context;
import android.os.Looper;

import com.iflytek.cloud.SpeechSynthesizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TtsPlayerTest {

    @Test
    public void speakCreatesTheSynthesizerOnceAndFollowsIdle() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs what is already queued, so each runOneTask below runs one synthesizer message, in
        // posting order.
        looper.idle();
        TtsPlayer player = TtsPlayer.getInstance(context);

        player.speak("请到浦东集散中心装货");
        SpeechSynthesizer synthesizer = player.synthesizer;
        assertNotNull(synthesizer);
        looper.runOneTask(); // the synthesizer is ready: voice set, speaking starts
        assertTrue(player.isIdle);
        // This task is onSpeakBegin, which clears isIdle; the next, onCompleted, sets it again.
        looper.runOneTask();
        assertFalse(player.isIdle);
        looper.runOneTask();
        assertTrue(player.isIdle);

        player.speak("已到达");
        // No new synthesizer and no new onInit, so the first task now is onSpeakBegin, queued by
        // speak itself.
        assertSame(synthesizer, player.synthesizer);
        looper.runOneTask();
        assertFalse(player.isIdle);
        looper.idle();
        assertTrue(player.isIdle);
    }
}
