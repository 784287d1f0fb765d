/*
 * Persists one chart entry as an ORMLite row in table Content. Each row holds video, channel and
 * artist details and the entry's chart position, previous position, view change and periods on
 * chart. It links to its owning Chart through the chartUid column, which fills that chart's
 * contents collection, and it owns its own collection of thumbnails.
 */
package com.dortemex.app.ytmusic.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

import lombok.Data;

@DatabaseTable(tableName = "Content")
@Data
public class Content implements PlaylistEntry {
  private static final long serialVersionUID = -2548235662052014403L;
  public  static final String FIELD_pk = "contentUid";

  @DatabaseField(generatedId = true, columnName = FIELD_pk)
  private Long       contentUid;
  @DatabaseField private String id;
  @DatabaseField private String name;
  @DatabaseField private long   viewCount;
  @DatabaseField private boolean launched;
  @DatabaseField private boolean available;
  @DatabaseField private String encryptedVideoId;
  @DatabaseField private String title;
  @DatabaseField private int    videoDuration;
  @DatabaseField private String channelId;
  @DatabaseField private String channelName;
  @DatabaseField private String artistId;
  @DatabaseField private String artistName;
  @DatabaseField private int currentPosition;
  @DatabaseField private int previousPosition;
  @DatabaseField private float percentViewsChange;
  @DatabaseField private int periodsOnChart;
  @DatabaseField private String videoId;
  @DatabaseField private String videoTitle;
  @ForeignCollectionField
  private Collection<Thumbnail> thumbnails;
  /**
   * foreignAutoRefresh loads the whole Chart when this row is read, not only its id.
   */
  @DatabaseField(columnName = Chart.FIELD_pk, foreign = true, foreignAutoRefresh = true)
  private Chart                 chart;

  /**
   * As a PlaylistEntry, the generated row key serves as the sequence, so it stays null until the
   * row is inserted.
   */
  @Override
  public Long getSeq() {
    return contentUid;
  }
}
