/*
 * Event pairing a playlist entry with where the request came from. Lombok generates the getters,
 * equality over both fields, and both constructors.
 */
package com.dortemex.app.ytmusic.event;

import com.dortemex.app.ytmusic.domain.PlaylistEntry;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CueOrLoad {
  private PlaylistEntry item;
  private Origin from;

  /**
   * Only these two origins exist; FloatingPlayerBase posts VIEW.
   */
  public enum Origin {
    ACTIVITY, VIEW;
  }

  /**
   * Both checks are false when from is null, as after the no-argument constructor.
   */
  public boolean isActivity() {
    return from == Origin.ACTIVITY;
  }

  public boolean isView() {
    return from == Origin.VIEW;
  }
}
