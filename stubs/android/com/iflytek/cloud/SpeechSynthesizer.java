// Stand-in for the vendor SDK (iFlytek speech), which no package registry serves. It carries only
// the members the app calls.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Text-to-speech device. It accepts its parameters and, when asked to speak, reports begin and
 * completion to the listener on the main looper; no sound is made.
 */
public class SpeechSynthesizer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SpeechSynthesizer() {
    }

    /**
     * Creation always succeeds. onInit(ErrorCode.SUCCESS) is posted to the main looper, so the
     * caller has the synthesizer in hand before its listener runs.
     */
    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return synthesizer;
    }

    /**
     * Key and value are ignored; the iFlytek SDK applies them to the voice it speaks.
     */
    public boolean setParameter(String key, String value) {
        return true;
    }

    /**
     * Posts onSpeakBegin and then onCompleted(null) to the main looper, as two separate messages.
     */
    public int startSpeaking(String text, final SynthesizerListener listener) {
        // No progress callbacks come, unlike the iFlytek SDK, which reports buffering and speaking
        // progress.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(null);
            }
        });
        return ErrorCode.SUCCESS;
    }
}
