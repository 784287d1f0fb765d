/*
 * A stored playlist with a generated key and a title; PlaylistMovie rows point at it to record its
 * members.
 */
package com.dortemex.app.ytmusic.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import lombok.Data;

@Data
@DatabaseTable(tableName = "Playlist")
public class Playlist implements Serializable {
    public static final String FIELD_pk = "playlistUid";
    public static final String FIELD_title = "title";

    private static final long serialVersionUID = -2544587565560273481L;

    @DatabaseField(generatedId = true, columnName = FIELD_pk)
    private Long playlistUid;

    @DatabaseField
    private String title;

    /**
     * ORMLite needs a no-arg constructor to build the rows it reads.
     */
    public Playlist() {}

    public Playlist(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Prints only the title and leaves out the key.
        return title;
    }
}
