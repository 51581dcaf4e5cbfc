/*
 * Holds the HttpManager given to its constructor and does nothing else.
 */
package com.obveren.szy.network;

public class JsonHelper {
    final HttpManager manager;

    public JsonHelper(HttpManager manager) {
        this.manager = manager;
    }
}
