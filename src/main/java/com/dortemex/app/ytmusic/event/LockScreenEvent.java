/*
 * Tells subscribers whether the lock screen is open; LockActivity posts true, then false.
 */
package com.dortemex.app.ytmusic.event;

/**
 * Event carrying one boolean, set only through the constructor.
 */
public class LockScreenEvent {
  private boolean value;

  public boolean getValue() {
    return value;
  }

  public LockScreenEvent(boolean value) {
    this.value = value;
  }
}
