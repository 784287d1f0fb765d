/*
 * A join row linking one Playlist to one Movie through their key columns; it serves as a
 * PlaylistEntry by delegating to the movie.
 */
package com.dortemex.app.ytmusic.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;

@Data
@DatabaseTable(tableName = "PlaylistMovie")
public class PlaylistMovie implements PlaylistEntry {
    public static final String FIELD_pk = "playlistMovieUid";

    private static final long serialVersionUID = -2739903627767825665L;

    @DatabaseField(generatedId = true, columnName = FIELD_pk)
    private Long playlistMovieUid;

    @DatabaseField(foreign = true, columnName = Playlist.FIELD_pk, foreignAutoRefresh = true)
    private Playlist playlist;

    @DatabaseField(foreign = true, columnName = Movie.FIELD_pk, foreignAutoRefresh = true)
    private Movie movie;

    public PlaylistMovie() {}

    public PlaylistMovie(Playlist playlist, Movie movie) {
        this.playlist = playlist;
        this.movie = movie;
    }

    @Override
    public Long getSeq() {
        // The generated key doubles as the sequence number, so it is null until the row is
        // created.
        return playlistMovieUid;
    }

    @Override
    public String getVideoId() {
        // movie must be set; foreignAutoRefresh loads it when this row is read.
        return movie.getVideoId();
    }

    @Override
    public String getVideoTitle() {
        return movie.getTitle();
    }

}
