package com.dortemex.app.ytmusic.event;

import com.dortemex.app.ytmusic.domain.PlaylistEntry;

/**
 * Event carrying one playlist entry, set only through the constructor.
 */
public class HeroItem {
  private PlaylistEntry item;

  public PlaylistEntry getItem() {
    return item;
  }

  public HeroItem(PlaylistEntry item) {
    this.item = item;
  }
}
