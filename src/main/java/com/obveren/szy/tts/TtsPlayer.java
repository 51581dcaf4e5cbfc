/*
 * Speaks text through the speech SDK's SpeechSynthesizer, held by a lazily created shared
 * instance. The synthesizer can be built ahead of time with initSynthesizer, or speak builds it on
 * first use and starts speaking once initialization succeeds. Either way, the voice name, speed,
 * volume and pitch are applied from string resources after a successful init. The player registers
 * itself as the synthesis listener, flipping isIdle to false when speech begins and back to true
 * when it completes.
 */
package com.obveren.szy.tts;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.obveren.szy.R;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

public class TtsPlayer implements SynthesizerListener {
    static final String TAG = TtsPlayer.class.getSimpleName();

    SpeechSynthesizer synthesizer;
    /**
     * True until speech begins and again after each completion, whether or not it ended with an
     * error.
     */
    boolean isIdle = true;

    private Context context;

    public static TtsPlayer instance;

    TtsPlayer(Context context) {
        this.context = context;
    }

    /**
     * Creates the player on the first call with that caller's context; contexts passed on later
     * calls are ignored.
     */
    public static TtsPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new TtsPlayer(context);
        }

        return instance;
    }

    public void initSynthesizer() {
        // On init failure only a debug log is written and no voice parameters are set.
        synthesizer = SpeechSynthesizer.createSynthesizer(context, new InitListener() {
            @Override
            public void onInit(int code) {
                if (code == ErrorCode.SUCCESS) {
                    applyVoiceParams();
                } else {
                    Log.d(TAG, "tts init failed!");
                }
            }
        });
    }

    public void speak(final String text) {
        if (synthesizer == null) {
            // create the synthesizer first and speak once it is ready
            synthesizer = SpeechSynthesizer.createSynthesizer(context, new InitListener() {
                @Override
                public void onInit(int code) {
                    if (code == ErrorCode.SUCCESS) {
                        applyVoiceParams();
                        synthesizer.startSpeaking(text, TtsPlayer.this);
                    } else {
                        Log.d(TAG, "tts init failed!");
                    }
                }
            });
        } else {
            // An existing synthesizer is reused, and this player is passed again as the listener.
            synthesizer.startSpeaking(text, this);
        }
    }

    final void applyVoiceParams() {
        synthesizer.setParameter(SpeechConstant.VOICE_NAME, context.getString(R.string.preference_default_tts_role));
        synthesizer.setParameter(SpeechConstant.SPEED, "" + context.getString(R.string.preference_key_tts_speed));
        synthesizer.setParameter(SpeechConstant.VOLUME, "" + context.getString(R.string.preference_key_tts_volume));
        synthesizer.setParameter(SpeechConstant.PITCH, "" + context.getString(R.string.preference_key_tts_pitch));
    }

    @Override
    public void onSpeakBegin() {
        isIdle = false;
    }

    @Override
    public void onSpeakPaused() {}

    @Override
    public void onSpeakResumed() {}

    @Override
    public void onSpeakProgress(int percent, int beginPos, int endPos) {}

    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {}

    @Override
    public void onCompleted(SpeechError speechError) {
        isIdle = true;
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {}
}
