/*
 * Names one playlist entry to remove for subscribers; the entry is stored as given and may be
 * null.
 */
package com.dortemex.app.ytmusic.event;

import com.dortemex.app.ytmusic.domain.PlaylistEntry;

/**
 * Event carrying one playlist entry, set only through the constructor.
 */
public class RemoveItemEvent {
  private PlaylistEntry item;

  public PlaylistEntry getItem() {
    return item;
  }

  public RemoveItemEvent(PlaylistEntry item) {
    this.item = item;
  }
}
