/*
 * Immutable event carrying one flag, fixed at construction and read back through isInvalid.
 */
package com.obveren.szy.event;

/**
 * Posted when the server rejects the login token; the main screen then clears the stored token.
 */
public class EventLoginInvalid {
    private final boolean invalid;

    public EventLoginInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isInvalid() {
        return invalid;
    }
}
