/*
 * Keeps only the HttpManager handed to its constructor; no other behavior.
 */
package com.obveren.szy.network;

public class UploadHelper {

    final HttpManager manager;

    public UploadHelper(HttpManager manager) {
        this.manager = manager;
    }
}
