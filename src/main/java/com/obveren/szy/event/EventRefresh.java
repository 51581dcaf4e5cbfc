/*
 * Immutable event; the list code is set once and read back through getWhich.
 */
package com.obveren.szy.event;

/**
 * Asks a list to reload: 3001 my missions, 3000 transport records, 3002 the T on-transport screen.
 */
public class EventRefresh {
    private final int which;

    public EventRefresh(int which) {
        this.which = which;
    }

    public int getWhich() {
        return which;
    }
}
