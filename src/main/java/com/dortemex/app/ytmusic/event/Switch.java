package com.dortemex.app.ytmusic.event;

/**
 * Event carrying one boolean, set only through the constructor.
 */
public class Switch {
  private boolean value;

  public boolean getValue() {
    return value;
  }

  public Switch(boolean value) {
    this.value = value;
  }
}
