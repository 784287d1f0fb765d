/*
 * Singleton DatabasePlaybackQueue that opens the app's ORMLite helper on the application context
 * and wraps the PlaylistMovie DAO for the parent's queries. Each callback-driven operation runs on
 * a background executor, so the database queries and the callback dispatch happen off the caller's
 * thread. setPlaylist and release are not overridden and still run on the caller's thread. A
 * throwable from any task is forwarded to the default uncaught-exception handler.
 */
package com.dortemex.app.ytmusic.service;

import android.content.Context;
import android.util.Log;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.domain.PlaylistMovie;
import com.dortemex.app.ytmusic.support.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.sql.SQLException;

public final class DatabasePlaybackQueueInstance extends DatabasePlaybackQueue {
    /**
     * Built lazily on the first getInstance call and reused afterwards.
     */
    private static DatabasePlaybackQueueInstance instance;
    private Context rootContext;
    /**
     * Obtained once from OpenHelperManager and kept for as long as the instance lives.
     */
    private DatabaseHelper dbHelper;

    public static DatabasePlaybackQueueInstance getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new DatabasePlaybackQueueInstance(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private DatabasePlaybackQueueInstance(Context context) {
        this.rootContext = context;
    }

    private void init() {
        this.context = this.rootContext;
        // OpenHelperManager hands out a shared helper per process, so this uses the same database
        // connection as other users of the class.
        this.dbHelper = OpenHelperManager.getHelper(this.rootContext, DatabaseHelper.class);
        try {
            // The raw DAO is wrapped in the PlaylistMovieDao type that the parent's queries
            // expect.
            this.dao = new DatabaseHelper.PlaylistMovieDao(this.dbHelper.getDao(PlaylistMovie.class));
        } catch (SQLException e) {
            Log.e("DatabasePlaybackQueueInstance", "Could not create DAO playlistMovieDao", e);
        }
    }

    @Override
    public void selectVideo(PlaylistEntry playlistEntry, AsyncCallbacks<PlaylistEntry> asyncCallbacks) {
        // currentVideo is set on the worker thread, so a getCurrentVideo call right after this
        // returns may still see the old entry.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    DatabasePlaybackQueueInstance.super.selectVideo(playlistEntry, asyncCallbacks);
                } catch (Throwable throwable) {
                    // The throwable is routed to the process handler instead of staying inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void fetchCurrent(AsyncCallbacks<PlaylistEntry> asyncCallbacks) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    DatabasePlaybackQueueInstance.super.fetchCurrent(asyncCallbacks);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void moveNext(boolean forcefully, AsyncCallbacks<PlaylistEntry> asyncCallbacks) {
        // The count query and the neighbour query of one move both run inside this single task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    DatabasePlaybackQueueInstance.super.moveNext(forcefully, asyncCallbacks);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void movePrevious(boolean forcefully, AsyncCallbacks<PlaylistEntry> asyncCallbacks) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    DatabasePlaybackQueueInstance.super.movePrevious(forcefully, asyncCallbacks);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }
}
