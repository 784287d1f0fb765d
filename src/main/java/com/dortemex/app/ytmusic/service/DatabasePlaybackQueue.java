/*
 * Runs a playback queue over the stored rows of one playlist, asking the database through ORMLite
 * for the row count, a neighbour or a random row on every move. setPlaylist and the dao must be
 * set before any move. Every query goes through runQuery, so a missing playlist, a missing dao or
 * a database error all become null, and a failed count becomes 0. The move methods use repeatMode
 * and the forcefully flag to pick the next entry, store it in currentVideo and report it, or
 * report null to end playback.
 */
package com.dortemex.app.ytmusic.service;

import android.content.Context;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.domain.PlaylistMovie;
import com.dortemex.app.ytmusic.support.DatabaseHelper;
import com.dortemex.app.ytmusic.support.ThrowingCallable;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

public class DatabasePlaybackQueue extends PlaybackQueue {

    /**
     * When this is null every query throws inside runQuery, the count becomes 0, and moves take
     * the single-item branch.
     */
    private Playlist playlist;

    Context context;

    DatabaseHelper.PlaylistMovieDao dao;

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Nothing is held to free; the rows stay in the database.
     */
    @Override
    public void release() {
    }

    @Override
    public void selectVideo(final PlaylistEntry video, AsyncCallbacks<PlaylistEntry> callbacks) {

        this.currentVideo = video;
        callbacks.dispatchSuccess(this.currentVideo);
    }

    @Override
    public void fetchCurrent(AsyncCallbacks<PlaylistEntry> callbacks) {
        callbacks.dispatchSuccess(this.currentVideo);
    }

    /**
     * A forced move always steps, at random in RANDOM mode. An unforced move reports null in
     * STANDARD, picks a new row in RANDOM or REPEAT_ALL, and keeps and re-reports the current row
     * in REPEAT_ONE. With 0 or 1 rows, only STANDARD reports null.
     */
    @Override
    public void moveNext(boolean forcefully, AsyncCallbacks<PlaylistEntry> callbacks) {

        // The rows are counted on every call, so a row added or removed since the last move
        // changes the branch at once.
        if (countItems() > 1) {
            if (forcefully) {
                this.currentVideo = this.repeatMode.isRandom() ? pickRandomFromDb(this.currentVideo) : pickNextFromDb(this.currentVideo);
                callbacks.dispatchSuccess(this.currentVideo);
                return;
            }

            if (this.repeatMode.isStandard()) {
                callbacks.dispatchSuccess(null);
                return;
            }

            if (this.repeatMode.isRandom())
                this.currentVideo = pickRandomFromDb(this.currentVideo);
            else if (this.repeatMode.isRepeatAll())
                this.currentVideo = pickNextFromDb(this.currentVideo);

            callbacks.dispatchSuccess(this.currentVideo);

        } else {
            if (this.repeatMode.isStandard())
                callbacks.dispatchSuccess(null);
            else
                callbacks.dispatchSuccess(this.currentVideo);
        }
    }

    /**
     * There is no STANDARD stop here, so an unforced move with more than one row in STANDARD keeps
     * the current entry and reports it again.
     */
    @Override
    public void movePrevious(boolean forcefully, AsyncCallbacks<PlaylistEntry> callbacks) {
        if (countItems() > 1) {

            if (forcefully) {
                this.currentVideo = this.repeatMode.isRandom() ? pickRandomFromDb(this.currentVideo) : pickPreviousFromDb(this.currentVideo);
                callbacks.dispatchSuccess(this.currentVideo);
                return;
            }

            if (this.repeatMode.isRandom())
                this.currentVideo = pickRandomFromDb(this.currentVideo);
            else if (this.repeatMode.isRepeatAll())
                this.currentVideo = pickPreviousFromDb(this.currentVideo);

            callbacks.dispatchSuccess(this.currentVideo);

        } else {
            if (this.repeatMode.isStandard())
                callbacks.dispatchSuccess(null);
            else
                callbacks.dispatchSuccess(this.currentVideo);
        }
    }

    /**
     * Steps to the row with the next lower playlistMovieUid, comparing the entry's seq as the uid.
     * Example: with uids 3, 5 and 9, current 5 gives 3, and current 3 wraps to 9.
     */
    private PlaylistEntry pickNextFromDb(PlaylistEntry currentVideo) {
        return runQuery(() -> queryPrevious(currentVideo));
    }

    // entry with the next lower uid, wrapping around to the highest one
    private PlaylistEntry queryPrevious(PlaylistEntry currentVideo) throws Exception {
        // Descending order combined with the lt filter makes the first row the nearest lower uid.
        QueryBuilder<PlaylistMovie, Long> movieQueryBuilder = dao.queryBuilder().orderBy("playlistMovieUid", false);
        Where<PlaylistMovie, Long> where = movieQueryBuilder.where();
        where.and(where.eq("playlistUid", this.playlist.getPlaylistUid()),
                  where.lt("playlistMovieUid", currentVideo.getSeq()));
        PlaylistEntry pickedVideo = movieQueryBuilder.queryForFirst();

        // Null also comes back when the query itself failed, so the wrap-around lookup runs in
        // that case too.
        if (pickedVideo == null)
            pickedVideo = fallbackLast();

        return pickedVideo;
    }

    /**
     * Steps to the next higher uid; with uids 3, 5 and 9, current 9 wraps around to 3.
     */
    private PlaylistEntry pickPreviousFromDb(PlaylistEntry currentVideo) {
        return runQuery(() -> queryNext(currentVideo));
    }

    // entry with the next higher uid, wrapping around to the lowest one
    private PlaylistEntry queryNext(PlaylistEntry currentVideo) throws Exception {
        QueryBuilder<PlaylistMovie, Long> movieQueryBuilder = dao.queryBuilder().orderBy("playlistMovieUid", true);
        Where<PlaylistMovie, Long> where = movieQueryBuilder.where();
        where.and(where.eq("playlistUid", this.playlist.getPlaylistUid()),
                  where.gt("playlistMovieUid", currentVideo.getSeq()));
        PlaylistEntry pickedVideo = movieQueryBuilder.queryForFirst();
        if (pickedVideo == null)
            pickedVideo = fallbackFirst();

        return pickedVideo;
    }

    /**
     * Returns the highest uid in the playlist, or null for an empty playlist or a failed query.
     */
    private PlaylistEntry fallbackLast() {
        return runQuery(() -> queryLast());
    }

    private PlaylistMovie queryLast() throws Exception {
        QueryBuilder<PlaylistMovie, Long> movieQueryBuilder = dao.queryBuilder().orderBy("playlistMovieUid", false);
        movieQueryBuilder.where().eq("playlistUid", this.playlist.getPlaylistUid());
        return movieQueryBuilder.queryForFirst();
    }

    private PlaylistEntry fallbackFirst() {
        return runQuery(() -> queryFirst());
    }

    private PlaylistMovie queryFirst() throws Exception {
        QueryBuilder<PlaylistMovie, Long> movieQueryBuilder = dao.queryBuilder().orderBy("playlistMovieUid", true);
        movieQueryBuilder.where().eq("playlistUid", this.playlist.getPlaylistUid());
        return movieQueryBuilder.queryForFirst();
    }

    private PlaylistEntry pickRandomFromDb(PlaylistEntry currentVideo) {
        return runQuery(() -> queryRandom(currentVideo));
    }

    /**
     * Queries a random row again until its seq differs from the current one, and each retry is a
     * new query. Callers reach this only with more than one row, so with two rows, one of them
     * current, each try succeeds half the time.
     */
    private PlaylistMovie queryRandom(PlaylistEntry currentVideo) throws Exception {
        // RANDOM() goes into the SQL as written, so the database does the shuffling.
        QueryBuilder<PlaylistMovie, Long> movieQueryBuilder = dao.queryBuilder().orderByRaw("RANDOM()");
        movieQueryBuilder.where().eq("playlistUid", this.playlist.getPlaylistUid());
        PlaylistMovie pickedVideo;
        do {
            pickedVideo = movieQueryBuilder.queryForFirst();
        } while (currentVideo != null &&
                 pickedVideo != null &&
                 currentVideo.getSeq().longValue() == pickedVideo.getSeq().longValue());

        return pickedVideo;
    }

    /**
     * A failed count reads as 0, which sends moves to the single-item branch.
     */
    private long countItems() {
        Long count = runQuery(() -> queryCount());
        return count == null ? 0 : count;
    }

    private Long queryCount() throws Exception {
        QueryBuilder<PlaylistMovie, Long> movieQueryBuilder = dao.queryBuilder();
        movieQueryBuilder.where().eq("playlistUid", this.playlist.getPlaylistUid());
        return movieQueryBuilder.countOf();
    }

    // any failure yields null
    private <T> T runQuery(ThrowingCallable<T> query) {
        try {
            // Unchecked exceptions are swallowed too, including a NullPointerException from a null
            // playlist or dao.
            return query.execute();
        } catch (Exception ignore) {}

        return null;
    }
}
