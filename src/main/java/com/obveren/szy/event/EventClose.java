/*
 * Immutable event; the screen code is fixed at construction and read through getWhich.
 */
package com.obveren.szy.event;

/**
 * Asks screens to close; 1000 closes the main screen.
 */
public class EventClose {
    private final int which;

    public EventClose(int which) {
        this.which = which;
    }

    public int getWhich() {
        return which;
    }
}
