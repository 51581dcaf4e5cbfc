/*
 * Keeps a reference to the HttpManager given at construction; no other behavior.
 */
package com.obveren.szy.network;

public class DispatchHelper {
    final HttpManager manager;

    public DispatchHelper(HttpManager manager) {
        this.manager = manager;
    }
}
