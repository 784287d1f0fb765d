/*
 * Holds one boolean whose meaning is set by whoever posts the event and whoever subscribes to it.
 */
package com.dortemex.app.ytmusic.event;

/**
 * Event carrying one boolean, set only through the constructor.
 */
public class ChartsRefreshedEvent {
  private boolean value;

  public boolean getValue() {
    return value;
  }

  public ChartsRefreshedEvent(boolean value) {
    this.value = value;
  }
}
