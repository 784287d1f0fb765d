package com.dortemex.app.ytmusic.event;

/**
 * Event carrying one boolean, set only through the constructor.
 */
public class State {
    private boolean value;

    public boolean getValue() {
        return value;
    }

    public State(boolean value) {
        this.value = value;
    }
}
