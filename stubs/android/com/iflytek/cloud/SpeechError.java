// Stand-in for the vendor SDK (iFlytek speech), which no package registry serves. It carries only
// the members the app calls.
package com.iflytek.cloud;

/**
 * Error reported to a SynthesizerListener; the stand-in never reports one.
 */
public class SpeechError extends Exception {
}
