/*
 * Caches chart data from a remote API in a local ORMLite database, and stores user playlists and
 * the movies linked to them. EventBus handlers set the shared entityId field and refresh that
 * entity's charts. A refresh drops charts older than a day, loads missing ones through apiClient
 * and stores them with saveChart, then posts a ChartsRefreshedEvent. fetchChart later reads by the
 * same entityId. parseEntries must run before getKey, indexOfKey or getValues, and it also
 * registers this object for events. runAsync calls its callable at once and reports the outcome
 * through an AsyncCallbacks instance.
 */
package com.dortemex.app.ytmusic.service;

import android.content.Context;
import android.text.format.DateUtils;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.Hero;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.More;
import com.dortemex.app.ytmusic.domain.Movie;
import com.dortemex.app.ytmusic.domain.Period;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistMovie;
import com.dortemex.app.ytmusic.domain.Thumbnail;
import com.dortemex.app.ytmusic.event.CountryChangedEvent;
import com.dortemex.app.ytmusic.event.ChartsRefreshedEvent;
import com.dortemex.app.ytmusic.event.PeriodChosenEvent;
import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.support.DatabaseHelper;
import com.dortemex.app.ytmusic.support.ThrowingCallable;
import com.dortemex.app.ytmusic.support.youtube.ChartModel;
import com.dortemex.app.ytmusic.support.youtube.ChartRestrictions;
import com.dortemex.app.ytmusic.support.youtube.MusicAnalyticsSectionRenderer;
import com.dortemex.app.ytmusic.support.youtube.PerspectiveMetadata;
import com.dortemex.app.ytmusic.support.youtube.RequestBody;
import com.dortemex.app.ytmusic.support.youtube.SectionListRenderer;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MusicRepository {

    /**
     * None of the DAO, context, client and prefs fields is assigned in this class, so they must be
     * set before any method that uses them runs.
     */
    DatabaseHelper.MovieDao movieDao;

    DatabaseHelper.ContentDao contentDao;

    DatabaseHelper.ChartDao chartDao;

    DatabaseHelper.HeroDao heroDao;

    DatabaseHelper.PeriodDao periodDao;

    DatabaseHelper.PlaylistDao playlistDao;

    DatabaseHelper.ThumbnailDao thumbnailDao;

    DatabaseHelper.PlaylistMovieDao playlistMovieDao;

    Context context;

    ApiClient apiClient;

    ServicePrefs prefs;

    /**
     * Set by both onEvent handlers and read by fetchChart, so fetchChart follows whichever country
     * or period event arrived last.
     */
    private String entityId;

    private Chart chart;

    /**
     * Parallel to keys: values[i] is the text after the comma in entries[i].
     */
    private String[] values;

    public String[] getValues() {
        return values;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public Chart getChart() {
        return chart;
    }

    /**
     * Each element is a "key,value" pair that parseEntries splits; it must be set before
     * parseEntries is called.
     */
    String[] entries;

    /**
     * The isRegistered guard lets this method run more than once, because EventBus rejects
     * registering the same subscriber twice.
     */
    void parseEntries() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        keys = new String[entries.length];
        values = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // StringUtils.split drops empty tokens, so each entry needs a non-empty key and value
            // around the comma. For example, "a,b" gives key "a" and value "b", while an entry
            // with no comma leaves strings[1] out of range.
            String[] strings = org.apache.commons.lang3.StringUtils.split(entries[i], ",");
            keys[i] = strings[0];
            values[i] = strings[1];
        }
    }

    private String[] keys;

    public String getKey(int i) {
        return keys[i];
    }

    /**
     * Linear scan; an unknown key returns 0, the first entry, instead of a not-found marker.
     */
    public int indexOfKey(String key) {
        for (int i = 0; i < keys.length; i++) {
            if (key.equals(keys[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Rebuilds the entity id from the current week and the stored country, so the charts shown
     * follow the new country; the refresh event carries true here and false for a chosen period.
     */
    @Subscribe
    public void onEvent(CountryChangedEvent event) {
        this.entityId = AppUtils.buildRegionKey(AppUtils.currentWeekKey(), prefs.getCountryId().get());
        this.refreshChart(this.entityId, new AsyncCallbacks<Void>().setCompleteCallback(ignored -> {
            EventBus.getDefault().post(new ChartsRefreshedEvent(true));
        }));
    }

    @Subscribe
    public void onEvent(PeriodChosenEvent event) {
        // A chosen period supplies its own entity id, which replaces the week-and-country key.
        this.entityId = event.getEntityId();
        this.refreshChart(entityId, new AsyncCallbacks<Void>().setCompleteCallback(ignored -> {
            EventBus.getDefault().post(new ChartsRefreshedEvent(false));
        }));
    }

    /**
     * Staleness is judged from the first stored chart for the entity only, but deleteChartsFor
     * then drops every chart of that entity, so the hasChart check below sees none and reloads.
     */
    private void refreshChart(String entityId, AsyncCallbacks<Void> callback) {
        Chart cachedChart = this.findChart(entityId);
        if (cachedChart != null) {
            // cached charts older than one day are dropped
            if (System.currentTimeMillis() - cachedChart.getCreatedTimeMillis() > DateUtils.DAY_IN_MILLIS) {
                this.deleteChartsFor(entityId);
            }
        }
        // Reached after any stale rows are deleted, so both a missing cache and an expired cache
        // lead to a network load.
        if (!this.hasChart(entityId)) {
            // The caller's callback is chained to the load's complete hook, so
            // ChartsRefreshedEvent is posted only after this load finishes.
            this.apiClient.loadCharts(RequestBody.chart(entityId), new AsyncCallbacks<ChartModel>()
                    .setSuccessCallback(chartModel -> this.saveChart(chartModel))
                    .setCompleteCallback(chartModel -> callback.dispatchComplete(null)));
        } else {
            // A fresh cache completes at once, on the calling thread, without a network call.
            callback.dispatchComplete(null);
        }
    }

    /**
     * Same cache-then-load flow as refreshChart, but the request is built with RequestBody.artist
     * and completion goes straight to the caller instead of posting an event.
     */
    public void refreshArtist(String entityId, AsyncCallbacks<Void> callback) {
        Chart cachedChart = this.findChart(entityId);
        if (cachedChart != null) {
            if (System.currentTimeMillis() - cachedChart.getCreatedTimeMillis() > DateUtils.DAY_IN_MILLIS) {
                this.deleteChartsFor(entityId);
            }
        }
        if (!this.hasChart(entityId)) {
            this.apiClient.loadCharts(RequestBody.artist(entityId), new AsyncCallbacks<ChartModel>()
                    .setSuccessCallback(chartModel -> this.saveChart(chartModel))
                    .setCompleteCallback(chartModel -> callback.dispatchComplete(null)));
        } else {
            callback.dispatchComplete(null);
        }
    }

    /**
     * For each chart of the entity, its heroes and contents are deleted before the chart row
     * itself, all in one transaction, using SQL text from string resources with the chart uid as
     * the argument. A failure rolls back and is swallowed, so the old charts stay and hasChart
     * still reports them.
     */
    private void deleteChartsFor(String entityId) {
        try {
            TransactionManager.callInTransaction(chartDao.getConnectionSource(), () -> {
                List<Chart> chartList = chartDao.queryForEq("entityId", entityId);
                for (Chart chart : chartList) {
                    String chartUid = String.valueOf(chart.getChartUid());
                    heroDao.executeRaw(context.getString(R.string.sql_delete_hero_by_chart), chartUid);
                    contentDao.executeRaw(context.getString(R.string.sql_delete_content_by_chart), chartUid);
                    chartDao.executeRaw(context.getString(R.string.sql_delete_chart_by_uid), chartUid);
                }
                return null;
            });
        } catch (SQLException ignore) {
        }
    }

    /**
     * Filters on the entityId field, not a parameter, and returns the first match or null.
     */
    public void fetchChart(MediaType mediaType, ChartType chartType, AsyncCallbacks<Chart> callback) {
        runAsync(() -> {
            QueryBuilder<Chart, Long> queryBuilder = chartDao.queryBuilder();
            Where where = queryBuilder.where();
            where.and(
                    where.eq("entityId", this.entityId),
                    where.eq("section", mediaType),
                    where.eq("listType", chartType));
            return queryBuilder.queryForFirst();
        }, callback);
    }

    @SuppressWarnings("unchecked")
    public void fetchChartByEntity(String entity, MediaType mediaType, ChartType chartType, AsyncCallbacks<Chart> callback) {
        runAsync(() -> {
            QueryBuilder<Chart, Long> queryBuilder = chartDao.queryBuilder();
            Where where = queryBuilder.where();
            where.and(
                    where.eq("entityId", entity),
                    where.eq("section", mediaType),
                    where.eq("listType", chartType));
            return queryBuilder.queryForFirst();
        }, callback);
    }


    /**
     * Any query error becomes null through executeSync, which refreshChart treats as having no
     * cached chart.
     */
    private Chart findChart(String entityId) {
        return executeSync(() -> {
            QueryBuilder<Chart, Long> queryBuilder = chartDao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("entityId", entityId);
            return queryBuilder.queryForFirst();
        });
    }

    private boolean hasChart(final String entityId) {
        return executeSync(() -> {
            QueryBuilder<Chart, Long> queryBuilder = chartDao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("entityId", entityId);
            return queryBuilder.countOf() > 0;
        });
    }

    /**
     * Saves the whole response in one transaction. ORMLite rolls back on any exception and the
     * catch swallows SQLExceptions, so a response that fails partway stores nothing.
     */
    private void saveChart(final ChartModel chartModel) {
        try {
            TransactionManager.callInTransaction(chartDao.getConnectionSource(), () -> {
                // The country is read once per save and stamped on every period stored.
                String countryId = prefs.getCountryId().get();
                List<SectionListRenderer.Content> contentList = chartModel.getContents()
                        .getSectionListRenderer().getContents();
                for (SectionListRenderer.Content allContent : contentList) {
                    MusicAnalyticsSectionRenderer.Content content = allContent
                            .getMusicAnalyticsSectionRenderer().getContent();
                    PerspectiveMetadata perspectiveMetadata = content.getPerspectiveMetadata();
                    ChartRestrictions chartRestrictions = perspectiveMetadata.getChartRestrictions();
                    if (Objects.nonNull(chartRestrictions)) {
                        List<ChartRestrictions.ChartPeriod> chartPeriods = chartRestrictions.getChartPeriods();
                        for (ChartRestrictions.ChartPeriod chartPeriod : chartPeriods) {
                            // createIfNotExists skips a period whose id is already stored, so
                            // repeated loads do not duplicate periods.
                            periodDao.createIfNotExists(chartPeriod.convert(countryId));
                        }
                    }
                    // Charts are keyed by the entity id reported in each section, not by the id
                    // that was requested.
                    String entityId = perspectiveMetadata.getEntityId();

                    // Each section can yield artist, track and video charts; saveContents returns
                    // early for any list that is null.
                    saveContents(entityId, MediaType.ARTIST, content.getArtists());
                    saveContents(entityId, MediaType.TRACK, content.getTrackTypes());
                    saveContents(entityId, MediaType.VIDEO, content.getVideos());

                }
                return null;
            });
        } catch (SQLException ignore) {
        }
    }

    /**
     * Creates one Chart row per content data entry, then its optional hero, its contents and, for
     * artists, their thumbnails. Each child gets its parent set before create so the foreign key
     * is written.
     */
    private void saveContents(String entityId, MediaType mediaType,
                              List<? extends MusicAnalyticsSectionRenderer.Content.ContentData> contentDataList) {
        if (Objects.isNull(contentDataList)) {
            return;
        }
        for (MusicAnalyticsSectionRenderer.Content.ContentData contentData : contentDataList) {
            Chart persistentChart = new Chart();
            persistentChart.setEntityId(entityId);
            persistentChart.setSection(mediaType);
            // ChartType.valueOf throws for a list type name it does not know, which aborts the
            // enclosing transaction.
            persistentChart.setListType(ChartType.valueOf(contentData.getListType()));
            // This timestamp is what refreshChart compares against one day to decide staleness.
            persistentChart.setCreatedTimeMillis(System.currentTimeMillis());
            chartDao.create(persistentChart);

            MusicAnalyticsSectionRenderer.Content.HeroMetadata heroMetadata = contentData.getHeroMetadata();
            if (Objects.nonNull(heroMetadata)) {
                Hero persistentHero = heroMetadata.convert();
                persistentHero.setChart(persistentChart);
                heroDao.create(persistentHero);
            }

            List<MusicAnalyticsSectionRenderer.Content.View> views = contentData.views();
            for (MusicAnalyticsSectionRenderer.Content.View view : views) {
                Content persistentContent = view.convert(mediaType);

                // An artist view whose name equals its id is skipped entirely, so neither a
                // content row nor thumbnails are stored for it.
                if (mediaType.isArtist() && persistentContent.getName().equals(persistentContent.getId())) {
                    continue;
                }
                persistentContent.setChart(persistentChart);
                contentDao.create(persistentContent);

                if (mediaType.isArtist()) {
                    // thumbnails are stored only for artist contents
                    Collection<Thumbnail> thumbnails = persistentContent.getThumbnails();
                    if (Objects.isNull(thumbnails) || thumbnails.isEmpty()) {
                        continue;
                    }
                    for (Thumbnail thumbnail : thumbnails) {
                        thumbnail.setContent(persistentContent);
                        thumbnailDao.create(thumbnail);
                    }
                }
            }
        }
    }

    public void fetchPeriods(AsyncCallbacks<Collection<Period>> callbacks) {
        runAsync(() -> {
            // Returns only the current country's periods, sorted by entityId descending.
            QueryBuilder<Period, Long> queryBuilder = periodDao.queryBuilder().orderBy("entityId", false);
            queryBuilder.where().eq("country", prefs.getCountryId().get());
            return queryBuilder.query();
        }, callbacks);
    }

    private static final String DEFAULT_PLAYLIST_NAME = "PLAYLIST";

    /**
     * Creates a playlist named PLAYLIST when the table is empty, so a successful call never
     * returns an empty collection.
     */
    public void fetchPlaylists(AsyncCallbacks<Collection<Playlist>> callbacks) {
        runAsync(() -> {
            long count = playlistDao.countOf();
            if (count < 1) {
                playlistDao.create(new Playlist(DEFAULT_PLAYLIST_NAME));
            }
            return playlistDao.queryForAll();
        }, callbacks);
    }

    /**
     * No uniqueness check: two playlists may share a name. The returned object is the same
     * instance passed to create.
     */
    public void createPlaylist(final String playlistName, AsyncCallbacks<Playlist> callbacks) {
        runAsync(() -> {
            Playlist persistentPlaylist = new Playlist(playlistName);
            playlistDao.create(persistentPlaylist);
            return persistentPlaylist;
        }, callbacks);
    }

    /**
     * Keyset paging, newest first: a null lastSeq gives the first page. Otherwise only rows with a
     * uid below lastSeq are returned. Example: with page size 10 and lastSeq 41, the page holds up to
     * ten rows with uid 40 and lower.
     */
    public void loadPlaylistPage(Playlist playlist, More more, AsyncCallbacks<More> callbacks) {
        runAsync(() -> {
            QueryBuilder<PlaylistMovie, Long> queryBuilder = playlistMovieDao.queryBuilder()
                    .orderBy("playlistMovieUid", false).limit(more.getPageSize());
            Where<PlaylistMovie, Long> where = queryBuilder.where();
            // With a null lastSeq the where holds only this playlist filter; otherwise it is
            // combined with the uid upper bound.
            Where<PlaylistMovie, Long> condition = where.eq("playlistUid", playlist.getPlaylistUid());
            if (Objects.nonNull(more.getLastSeq())) {
                where.and(condition, where.lt("playlistMovieUid", more.getLastSeq()));
            }
            // The join to the movie table keeps only playlist rows whose movie row exists.
            List<PlaylistMovie> contents = queryBuilder.join(movieDao.queryBuilder()).query();
            more.setContent(contents);
            if (Objects.nonNull(contents) && !contents.isEmpty()) {
                // hasMore is true while the playlist's lowest-uid row has a smaller seq than the
                // last row on this page. An empty page always ends paging.
                PlaylistMovie firstSeq = playlistMovieDao.queryBuilder().orderBy("playlistMovieUid", true)
                        .where().eq("playlistUid", playlist.getPlaylistUid()).queryForFirst();
                PlaylistMovie lastSeq = contents.get(contents.size() - 1);
                // Example: if the playlist's lowest-uid row has seq 5 and this page ends at seq
                // 12, hasMore is true; a page that ends on that seq-5 row sets it to false.
                more.setHasMore(firstSeq.getSeq() < lastSeq.getSeq());
            } else {
                more.setHasMore(false);
            }
            return more;
        }, callbacks);
    }

    /**
     * Prefers the playlist whose uid was last stored in prefs. It falls back to the first playlist
     * when that pref is absent or its row is gone, and returns null when there are no playlists or
     * the query fails.
     */
    public Playlist getCurrentPlaylist() {
        return executeSync(() -> {
            if (prefs.getLastPlaylistUid().exists()) {
                Playlist playlist = playlistDao.queryForId(prefs.getLastPlaylistUid().get());
                return Objects.isNull(playlist) ? playlistDao.queryBuilder().queryForFirst() : playlist;
            }
            return playlistDao.queryBuilder().queryForFirst();
        });
    }

    /**
     * Toggles one movie in one playlist. An unknown videoId inserts both the movie and the link. A
     * known movie that is not in this playlist gets a link. A movie already linked loses the link,
     * and the movie row is deleted when no link remains. Adding records the playlist as the last
     * used one; removing does not.
     */
    public void toggleMovie(Playlist playlist, Movie movie, AsyncCallbacks<Void> callbacks) {
        runAsync(() -> {
            Movie persistentMovie = movieDao.queryBuilder().where().eq("videoId", movie.getVideoId()).queryForFirst();
            if (Objects.isNull(persistentMovie)) {
                // The caller's Movie instance is stored, so the new link refers to that same
                // object.
                movieDao.create(movie);
                playlistMovieDao.create(new PlaylistMovie(playlist, movie));
                prefs.getLastPlaylistUid().put(playlist.getPlaylistUid());
            } else {
                QueryBuilder<PlaylistMovie, Long> queryBuilder = playlistMovieDao.queryBuilder();
                Where<PlaylistMovie, Long> where = queryBuilder.where();
                Where<PlaylistMovie, Long> condition = where.eq("playlistUid", playlist.getPlaylistUid());
                where.and(condition, where.eq("movieUid", persistentMovie.getMovieUid()));
                PlaylistMovie playlistMovie = queryBuilder.queryForFirst();
                if (Objects.isNull(playlistMovie)) {
                    playlistMovieDao.create(new PlaylistMovie(playlist, persistentMovie));
                    prefs.getLastPlaylistUid().put(playlist.getPlaylistUid());
                } else {
                    DeleteBuilder<PlaylistMovie, Long> deleteBuilder = playlistMovieDao.deleteBuilder();
                    Where<PlaylistMovie, Long> delWhere = deleteBuilder.where();
                    Where<PlaylistMovie, Long> playlistCondition = delWhere.eq("playlistUid", playlist.getPlaylistUid());
                    delWhere.and(playlistCondition, delWhere.eq("movieUid", playlistMovie.getMovie().getMovieUid()));
                    deleteBuilder.delete();
                    // Counting happens after the delete, so a result of 0 means this playlist held
                    // the movie's last link.
                    if (playlistMovieDao.queryBuilder().where().eq("movieUid", persistentMovie.getMovieUid()).countOf() < 1) {
                        movieDao.delete(playlistMovie.getMovie());
                    }
                }
            }
            return null;
        }, callbacks);
    }

    /**
     * Returns the given playlist, taken from the matching link, when the video is in it; returns
     * null when it is not or when no movie has that videoId.
     */
    public void fetchPlaylistOfVideo(Playlist playlist,String videoId, AsyncCallbacks<Playlist> callbacks){
        runAsync(()->{
            Movie movie = movieDao.queryBuilder().where().eq("videoId", videoId).queryForFirst();
            if(Objects.isNull(movie)){
                return null;
            }else{
                QueryBuilder<PlaylistMovie, Long> queryBuilder = playlistMovieDao.queryBuilder();
                Where<PlaylistMovie, Long> where = queryBuilder.where();
                Where<PlaylistMovie, Long> condition = where.eq("playlistUid", playlist.getPlaylistUid());
                where.and(condition, where.eq("movieUid", movie.getMovieUid()));

                PlaylistMovie playlistMovie = queryBuilder.queryForFirst();

                return Objects.nonNull(playlistMovie)? playlistMovie.getPlaylist(): null;
            }
        },callbacks);
    }

    private Movie queryMovieByVideoId(String videoId) throws Exception{
        return movieDao.queryBuilder().where().eq("videoId", videoId).queryForFirst();
    }

    public void fetchMovieByVideoId(String videoId, AsyncCallbacks<Movie> callbacks){
        runAsync(()->queryMovieByVideoId(videoId), callbacks);
    }

    /**
     * Runs on the calling thread in one transaction, so all link, movie and playlist deletes
     * commit or roll back together.
     */
    public void deletePlaylist(Playlist playlist, AsyncCallbacks<Void> callbacks) {
        try {
            TransactionManager.callInTransaction(chartDao.getConnectionSource(), () -> {
                List<PlaylistMovie> playlistMovies = playlistMovieDao.queryForEq("playlistUid", playlist.getPlaylistUid());
                if (Objects.nonNull(playlistMovies) && !playlistMovies.isEmpty()) {
                    for (PlaylistMovie playlistMovie : playlistMovies) {
                        Movie movie = playlistMovie.getMovie();
                        // The movie's links are counted before this link is deleted: a size of 1
                        // means this link is its only one, so the movie is deleted; with 2 or more
                        // it stays for the other links.
                        if (movie.getPlaylistMovies().size() < 2) {
                            movieDao.delete(movie);
                        }
                        playlistMovieDao.delete(playlistMovie);
                    }
                }
                playlistDao.delete(playlist);
                callbacks.dispatchSuccess(null);
                return null;
            });
        } catch (SQLException ignore) {
        }
    }

    /**
     * Same removal as deletePlaylist, but the playlist row is kept, leaving it empty.
     */
    public void clearPlaylist(Playlist playlist, AsyncCallbacks<Void> callbacks) {
        try {
            TransactionManager.callInTransaction(chartDao.getConnectionSource(), () -> {
                List<PlaylistMovie> playlistMovies = playlistMovieDao.queryForEq("playlistUid", playlist.getPlaylistUid());
                if (Objects.nonNull(playlistMovies) && !playlistMovies.isEmpty()) {
                    for (PlaylistMovie playlistMovie : playlistMovies) {
                        Movie movie = playlistMovie.getMovie();
                        if (movie.getPlaylistMovies().size() < 2) {
                            movieDao.delete(movie);
                        }
                        playlistMovieDao.delete(playlistMovie);
                    }
                }
                callbacks.dispatchSuccess(null);
                return null;
            });
        } catch (SQLException ignore) {
        }
    }

    public void deletePlaylistMovie(final PlaylistMovie playlistMovie, final AsyncCallbacks<Void> callbacks) {
        runAsync(()->{
            Movie movie = playlistMovie.getMovie();
            // Same only-link rule as the playlist deletes, but without a transaction: the movie is
            // deleted before the link.
            if (movie.getPlaylistMovies().size() < 2) {
                movieDao.delete(movie);
            }
            playlistMovieDao.delete(playlistMovie);
            return null;
        }, callbacks);
    }

    <T> void runAsync(ThrowingCallable<T> callable, AsyncCallbacks<T> callback) {
        // The callback's cancel runs first, before this call's result is dispatched.
        callback.cancel();
        T result = null;
        try {
            result = callable.execute();
            // dispatchSuccess is inside the try, so an exception thrown by the success callback is
            // also reported through dispatchFailure.
            callback.dispatchSuccess(result);
        } catch (Exception e) {
            callback.dispatchFailure(e);
        } finally {
            // Complete always fires, with the result on success and null after a failure.
            callback.dispatchComplete(result);
        }
    }

    /**
     * Any exception is turned into null, so callers cannot tell a failed query from an empty
     * result.
     */
    private <T> T executeSync(ThrowingCallable<T> callable) {
        try {
            return callable.execute();
        } catch (Exception ignore) {
            return null;
        }
    }
}
