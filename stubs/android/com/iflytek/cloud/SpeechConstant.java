// Stand-in for the vendor SDK (iFlytek speech), which no package registry serves. It carries only
// the members the app calls.
package com.iflytek.cloud;

/**
 * Parameter names for SpeechSynthesizer.setParameter.
 */
public class SpeechConstant {

    public static final String VOICE_NAME = "voice_name";
    public static final String SPEED = "speed";
    public static final String VOLUME = "volume";
    public static final String PITCH = "pitch";

    private SpeechConstant() {
    }
}
