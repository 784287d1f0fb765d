/*
 * Builds one repository object for the whole process on the first getInstance call, fills the
 * fields it inherits from MusicRepository, and makes some of its work run on a worker thread.
 * Setup follows a fixed order: the constructor stores the application context, and initDaos then
 * reads resources, preferences and the API client and opens the ORMLite DAOs before parseEntries
 * runs. The repository logic itself stays in MusicRepository. Each override here posts a
 * BackgroundExecutor task that calls the superclass method, so the calling thread returns at once.
 */
package com.dortemex.app.ytmusic.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.Hero;
import com.dortemex.app.ytmusic.domain.Movie;
import com.dortemex.app.ytmusic.domain.Period;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistMovie;
import com.dortemex.app.ytmusic.domain.Thumbnail;
import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.support.DatabaseHelper;
import com.dortemex.app.ytmusic.support.ThrowingCallable;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.sql.SQLException;

/**
 * Single shared repository instance. initDaos fills in its DAOs, preferences and API client
 * once, and four operations are moved off the calling thread.
 */
public final class YtService extends MusicRepository {

    private static final String TAG = "YtService_";

    /**
     * Set by the first getInstance call and returned by every later one for as long as the class
     * stays loaded.
     */
    private static YtService instance;
    private Context appContext;
    private DatabaseHelper ormHelper;

    public static YtService getInstance(Context context) {
        if(instance == null) {
            // The current OnViewChangedNotifier is replaced with null while the instance is built
            // and put back afterwards, so building the repository does not attach anything to the
            // notifier that was active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored in place of the passed one, so a caller that
            // passes an Activity does not keep that Activity alive through the singleton.
            instance = new YtService(context.getApplicationContext());
            // initDaos has to run after the constructor, because it reads appContext, which the
            // constructor sets.
            instance.initDaos();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private YtService(Context context) {
        super();
        appContext = context;
    }

    /**
     * Each DAO is created in its own try block. A SQLException for one entity is logged and leaves
     * only that field as it was, and the remaining DAOs are still created.
     */
    private void initDaos() {
        Resources res = appContext.getResources();
        prefs = new ServicePrefs(appContext);
        entries = res.getStringArray(R.array.countries);
        apiClient = ApiClientSingleton.getInstance(appContext);
        // The inherited context field also receives the application context rather than the
        // caller's.
        context = appContext;

        // ORMLite's OpenHelperManager hands out the shared DatabaseHelper. The DAO wrappers below
        // are all built from this one helper.
        ormHelper = OpenHelperManager.getHelper(appContext, DatabaseHelper.class);
        try {
            periodDao = new DatabaseHelper.PeriodDao(ormHelper.getDao(Period.class));
        } catch (SQLException e) {
            Log.e(TAG, "Could not create DAO periodDao", e);
        }
        try {
            chartDao = new DatabaseHelper.ChartDao(ormHelper.getDao(Chart.class));
        } catch (SQLException e) {
            Log.e(TAG, "Could not create DAO chartDao", e);
        }
        try {
            heroDao = new DatabaseHelper.HeroDao(ormHelper.getDao(Hero.class));
        } catch (SQLException e) {
            Log.e(TAG, "Could not create DAO heroDao", e);
        }
        try {
            contentDao = new DatabaseHelper.ContentDao(ormHelper.getDao(Content.class));
        } catch (SQLException e) {
            Log.e(TAG, "Could not create DAO contentDao", e);
        }
        try {
            thumbnailDao = new DatabaseHelper.ThumbnailDao(ormHelper.getDao(Thumbnail.class));
        } catch (SQLException e) {
            Log.e(TAG, "Could not create DAO thumbnailDao", e);
        }
        try {
            playlistDao = new DatabaseHelper.PlaylistDao(ormHelper.getDao(Playlist.class));
        } catch (SQLException e) {
            Log.e(TAG, "Could not create DAO playlistDao", e);
        }
        try {
            movieDao = new DatabaseHelper.MovieDao(ormHelper.getDao(Movie.class));
        } catch (SQLException e) {
            Log.e(TAG, "Could not create DAO movieDao", e);
        }
        try {
            playlistMovieDao = new DatabaseHelper.PlaylistMovieDao(ormHelper.getDao(PlaylistMovie.class));
        } catch (SQLException e) {
            Log.e(TAG, "Could not create DAO playlistMovieDao", e);
        }

        // parseEntries is called last, so it runs after entries has been read from
        // R.array.countries and after every DAO has been attempted.
        parseEntries();
    }

    // Runs the repository call on a background thread.
    @Override
    public void deletePlaylist(final Playlist playlist, final AsyncCallbacks<Void> callbacks) {
        // An empty id, a zero delay and an empty serial mean the task has no name and waits behind
        // no serial queue. It starts as soon as the executor has a thread free.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // YtService.super reaches the inherited implementation. Calling deletePlaylist
                    // on this would post yet another task instead of doing the work.
                    YtService.super.deletePlaylist(playlist, callbacks);
                } catch (Throwable e) {
                    // Any Throwable, checked or not, goes to the process's default
                    // uncaught-exception handler, so a failure on the worker thread is reported
                    // there.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same pattern as deletePlaylist: the inherited clearPlaylist runs on the executor, and this
     * method returns before it does.
     */
    @Override
    public void clearPlaylist(final Playlist playlist, final AsyncCallbacks<Void> callbacks) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    YtService.super.clearPlaylist(playlist, callbacks);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same pattern again: the inherited deletePlaylistMovie runs on a worker thread, and results
     * reach the caller only through callbacks.
     */
    @Override
    public void deletePlaylistMovie(final PlaylistMovie playlistMovie, final AsyncCallbacks<Void> callbacks) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    YtService.super.deletePlaylistMovie(playlistMovie, callbacks);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Returns before the callable runs, because the inherited runAsync runs later on the
     * background task. Callers must rely on the callbacks, not on anything done after this call
     * returns.
     */
    @Override
    <T> void runAsync(final ThrowingCallable<T> callable, final AsyncCallbacks<T> callbacks) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The inherited runAsync now runs on this worker thread, so the callable and
                    // the callbacks it triggers are not on the thread that called this method.
                    YtService.super.runAsync(callable, callbacks);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
