package com.dortemex.app.ytmusic.event;

import com.dortemex.app.ytmusic.domain.Playlist;

public class ThumbnailRef {
  /**
   * Named thumbnail but holds a whole Playlist, not a Thumbnail.
   */
  private Playlist thumbnail;

  public Playlist getThumbnail() {
    return thumbnail;
  }

  public ThumbnailRef(Playlist thumbnail) {
    this.thumbnail = thumbnail;
  }
}
