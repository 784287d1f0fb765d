/*
 * Persists one chart as an ORMLite row in table Chart, with Lombok generating accessors, equals
 * and hashCode. Its heroes and contents come from foreign collections whose rows point back to a
 * chart, and the FIELD_ names expose column names for queries.
 */
package com.dortemex.app.ytmusic.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

@DatabaseTable(tableName = "Chart")
@Data
public class Chart implements Serializable {
  //@formatter:off
  private static final long serialVersionUID = -2245378489614220025L;
  public  static final String FIELD_pk        = "chartUid";
  public  static final String FIELD_entityId  = "entityId";
  public  static final String FIELD_section   = "section";
  public  static final String FIELD_listType  = "listType";
  //@formatter:on

  /**
   * Database Field
   */
  @DatabaseField(generatedId = true, columnName = FIELD_pk)
  private Long chartUid;              // generated id
  @DatabaseField private String entityId;
  @DatabaseField private MediaType section;
  @DatabaseField private ChartType listType;
  @DatabaseField private long createdTimeMillis; // created time in millisecond representation

  @ForeignCollectionField private Collection<Hero> heroes;
  @ForeignCollectionField private Collection<Content> contents;

  /**
   * Returns the first hero in the collection's iteration order, or null when the collection is
   * missing or empty. Any further heroes are ignored.
   */
  public Hero getHero() {
    if (this.heroes != null && !this.heroes.isEmpty())
      return this.heroes.iterator().next();
    return null;
  }
}
