/*
 * A stored time range with a country, keyed by a string entityId; start and end times are kept as
 * strings.
 */
package com.dortemex.app.ytmusic.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import lombok.Data;

@Data
@DatabaseTable(tableName = "Period")
public class Period implements Serializable {
    public static final String FIELD_pk = "entityId";
    public static final String FIELD_startTime = "startTime";
    public static final String FIELD_country = "country";

    private static final long serialVersionUID = 1008985654392349533L;

    /**
     * This is id = true, not generatedId, so the caller must set entityId before the row is
     * created.
     */
    @DatabaseField(id = true, columnName = FIELD_pk)
    private String entityId;

    @DatabaseField
    private String startTime;

    @DatabaseField
    private String endTime;

    @DatabaseField
    private String country;

    @Override
    public String toString() {
        // Fields that are not set print as "null", so a new Period shows "null ~ null".
        return String.format("%s ~ %s", startTime, endTime);
    }

    public String getId() {
        return entityId;
    }
}
