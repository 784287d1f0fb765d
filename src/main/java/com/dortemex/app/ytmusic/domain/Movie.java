/*
 * A stored video record with a generated movieUid, a title and a videoId; ORMLite fills
 * playlistMovies with the PlaylistMovie rows that point at it.
 */
package com.dortemex.app.ytmusic.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

@Data
@DatabaseTable(tableName = "Movie")
public class Movie implements Serializable {
    public static final String FIELD_pk = "movieUid";
    public static final String FIELD_videoId = "videoId";
    public static final String FIELD_title = "title";

    private static final long serialVersionUID = 4099016274297544984L;

    @DatabaseField(generatedId = true, columnName = FIELD_pk)
    private Long movieUid;

    @DatabaseField
    private String title;

    @DatabaseField
    private String videoId;

    /**
     * Filled from the PlaylistMovie rows whose movieUid column matches this movie's key.
     */
    @ForeignCollectionField
    private Collection<PlaylistMovie> playlistMovies;

    /**
     * ORMLite needs a no-arg constructor to build the rows it reads.
     */
    public Movie() {}

    public Movie(String title, String videoId) {
        this.title = title;
        this.videoId = videoId;
    }
}
