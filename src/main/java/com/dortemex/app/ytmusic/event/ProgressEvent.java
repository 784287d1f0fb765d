/*
 * Carries a single on-or-off flag; with no setter, each change needs a new event.
 */
package com.dortemex.app.ytmusic.event;

/**
 * Event carrying one boolean, set only through the constructor.
 */
public class ProgressEvent {
    private boolean value;

    public boolean getValue() {
        return value;
    }

    public ProgressEvent(boolean value) {
        this.value = value;
    }
}
