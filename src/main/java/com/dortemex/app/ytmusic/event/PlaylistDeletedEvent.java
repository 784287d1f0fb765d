/*
 * Carries the deleted Playlist to subscribers; the reference is stored as given and never
 * replaced.
 */
package com.dortemex.app.ytmusic.event;

import com.dortemex.app.ytmusic.domain.Playlist;

public class PlaylistDeletedEvent {
  private Playlist playlist;

  public Playlist getPlaylist() {
    return playlist;
  }

  public PlaylistDeletedEvent(Playlist playlist) {
    this.playlist = playlist;
  }
}
