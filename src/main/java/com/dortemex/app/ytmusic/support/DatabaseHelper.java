/*
 * Opens the app's SQLite database through OrmLite and manages its schema by full rebuild: first
 * creation and any version upgrade both drop every entity table and create it again, so no rows
 * survive an upgrade. The name and version come from resources, so raising the db_version integer
 * is what triggers the rebuild. One nested Dao wrapper exists per entity, each keyed by Long.
 */
package com.dortemex.app.ytmusic.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.Hero;
import com.dortemex.app.ytmusic.domain.Movie;
import com.dortemex.app.ytmusic.domain.Period;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistMovie;
import com.dortemex.app.ytmusic.domain.Thumbnail;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * OrmLite helper that recreates all tables on create and on upgrade.
 */

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    protected Context context;

    public DatabaseHelper(Context context) {
        // The database name and schema version are read from string and integer resources, and the
        // null factory selects the default cursor handling.
        super(context, context.getString(R.string.db_name), null, context.getResources().getInteger(R.integer.db_version));
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A failure is thrown on, so the open fails with its cause and the schema is not kept
        // half made.
        try {
            recreateTables(connectionSource);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * oldVer and newVer are not consulted: any upgrade, one step or many, wipes all eight tables
     * and rebuilds them empty, and a failure is rethrown just as in onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            recreateTables(connectionSource);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops all eight tables and then creates them again, so on return the schema matches the
     * current entity classes and every table is empty.
     */
    private void recreateTables(ConnectionSource connectionSource) throws Exception {
        // The true flag tells dropTable to ignore errors, so on first creation, when no table
        // exists yet, the drops do not abort the rebuild.
        TableUtils.dropTable(connectionSource, PlaylistMovie.class, true);
        TableUtils.dropTable(connectionSource, Movie.class, true);
        TableUtils.dropTable(connectionSource, Playlist.class, true);
        TableUtils.dropTable(connectionSource, Thumbnail.class, true);
        TableUtils.dropTable(connectionSource, Content.class, true);
        TableUtils.dropTable(connectionSource, Hero.class, true);
        TableUtils.dropTable(connectionSource, Chart.class, true);
        TableUtils.dropTable(connectionSource, Period.class, true);

        // Creation runs in the exact reverse of the drop order: Period first and PlaylistMovie
        // last, while the drops began with PlaylistMovie and ended with Period.
        TableUtils.createTable(connectionSource, Period.class);
        TableUtils.createTable(connectionSource, Chart.class);
        TableUtils.createTable(connectionSource, Hero.class);
        TableUtils.createTable(connectionSource, Content.class);
        TableUtils.createTable(connectionSource, Thumbnail.class);
        TableUtils.createTable(connectionSource, Playlist.class);
        TableUtils.createTable(connectionSource, Movie.class);
        TableUtils.createTable(connectionSource, PlaylistMovie.class);
    }

    /**
     * These wrappers rethrow SQLException as RuntimeException, so callers need no checked
     * handling.
     */
    public static class PlaylistMovieDao extends RuntimeExceptionDao<PlaylistMovie, Long> {
        /**
         * Takes an existing Dao for the entity and forwards every call to it, with Long as the id
         * type.
         */
        public PlaylistMovieDao(Dao<PlaylistMovie, Long> dao) {
            super(dao);
        }
    }

    public static class MovieDao extends RuntimeExceptionDao<Movie, Long> {
        public MovieDao(Dao<Movie, Long> dao) {
            super(dao);
        }
    }

    public static class PlaylistDao extends RuntimeExceptionDao<Playlist, Long> {
        public PlaylistDao(Dao<Playlist, Long> dao) {
            super(dao);
        }
    }

    public static class ThumbnailDao extends RuntimeExceptionDao<Thumbnail, Long> {
        public ThumbnailDao(Dao<Thumbnail, Long> dao) {
            super(dao);
        }
    }

    public static class ContentDao extends RuntimeExceptionDao<Content, Long> {
        public ContentDao(Dao<Content, Long> dao) {
            super(dao);
        }
    }

    public static class HeroDao extends RuntimeExceptionDao<Hero, Long> {
        public HeroDao(Dao<Hero, Long> dao) {
            super(dao);
        }
    }

    public static class ChartDao extends RuntimeExceptionDao<Chart, Long> {
        public ChartDao(Dao<Chart, Long> dao) {
            super(dao);
        }
    }

    public static class PeriodDao extends RuntimeExceptionDao<Period, Long> {
        public PeriodDao(Dao<Period, Long> dao) {
            super(dao);
        }
    }
}
