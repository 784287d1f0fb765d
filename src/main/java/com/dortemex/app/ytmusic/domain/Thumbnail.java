/*
 * A stored image URL with a generated key, linked to one Content row through the contentUid
 * column.
 */
package com.dortemex.app.ytmusic.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import lombok.Data;

@Data
@DatabaseTable(tableName = "Thumbnail")
public class Thumbnail implements Serializable {
    public static final String FIELD_pk = "thumbnailUid";

    private static final long serialVersionUID = 8522343037305209953L;

    @DatabaseField(generatedId = true, columnName = FIELD_pk)
    private Long thumbnailUid;

    @DatabaseField
    private String url;

    /**
     * With foreignAutoRefresh, ORMLite loads the Content row along with each Thumbnail it reads.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "contentUid")
    private Content content;

}
