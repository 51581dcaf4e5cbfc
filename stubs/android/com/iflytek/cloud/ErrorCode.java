// Stand-in for the vendor SDK (iFlytek speech), which no package registry serves. It carries only
// the members the app calls.
package com.iflytek.cloud;

/**
 * Result codes reported to listeners.
 */
public class ErrorCode {

    public static final int SUCCESS = 0;

    private ErrorCode() {
    }
}
