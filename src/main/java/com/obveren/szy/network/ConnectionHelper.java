/*
 * Only stores the HttpManager passed to its constructor; nothing else.
 */
package com.obveren.szy.network;

public class ConnectionHelper {

    final HttpManager manager;

    public ConnectionHelper(HttpManager manager) {
        this.manager = manager;
    }
}
