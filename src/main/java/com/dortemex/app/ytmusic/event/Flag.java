package com.dortemex.app.ytmusic.event;

/**
 * Event carrying one boolean, set only through the constructor.
 */
public class Flag {
  private boolean value;

  public boolean getValue() {
    return value;
  }

  public Flag(boolean value) {
    this.value = value;
  }
}
