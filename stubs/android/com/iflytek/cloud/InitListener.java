// Stand-in for the vendor SDK (iFlytek speech), which no package registry serves. It carries only
// the members the app calls.
package com.iflytek.cloud;

/**
 * Told the outcome of SpeechSynthesizer.createSynthesizer.
 */
public interface InitListener {

    void onInit(int code);
}
