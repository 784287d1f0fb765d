/*
 * Event naming an entry to play, optionally with the chart section and list type it came from.
 * Lombok adds the getters and toString, and the no-argument constructor leaves all three fields
 * null.
 */
package com.dortemex.app.ytmusic.event;

import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality compares all three fields, including null ones.
 */
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class SelectPlayable {
  /**
   * Field order here, not the constructor's parameter order, sets the order of the toString
   * output.
   */
  private MediaType section;
  private ChartType listType;
  private PlaylistEntry playableItem;

  public SelectPlayable(PlaylistEntry playableItem, MediaType section, ChartType listType) {
    this.playableItem = playableItem;
    this.section = section;
    this.listType = listType;
  }

  /**
   * Leaves section and listType null, so callers of those getters must handle null.
   */
  public SelectPlayable(PlaylistEntry playableItem) {
    this.playableItem = playableItem;
  }
}
