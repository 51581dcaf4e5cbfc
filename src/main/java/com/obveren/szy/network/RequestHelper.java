/*
 * Stores the HttpManager passed in at construction; no further behavior.
 */
package com.obveren.szy.network;

public class RequestHelper {
    final HttpManager manager;
    public RequestHelper(HttpManager manager) {
        this.manager = manager;
    }
}
