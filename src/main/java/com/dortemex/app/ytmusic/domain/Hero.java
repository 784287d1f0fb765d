/*
 * A stored banner row with a title, subtitle, view count and image URL, linked to one Chart
 * through the chartUid column.
 */
package com.dortemex.app.ytmusic.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import lombok.Data;

@Data
@DatabaseTable(tableName = "Hero")
public class Hero implements Serializable {
    public static final String FIELD_pk = "heroUid";

    private static final long serialVersionUID = 503969360870180195L;

    /**
     * Stays null until ORMLite creates the row and writes back the generated key.
     */
    @DatabaseField(generatedId = true, columnName = FIELD_pk)
    private Long heroUid;

    @DatabaseField
    private String title;

    @DatabaseField
    private String subTitle;

    @DatabaseField
    private long viewCount;

    @DatabaseField
    private String heroBannerImageUrl;

    /**
     * With foreignAutoRefresh, ORMLite loads the whole Chart row each time a Hero is read, not
     * just its key.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "chartUid")
    private Chart chart;
}
