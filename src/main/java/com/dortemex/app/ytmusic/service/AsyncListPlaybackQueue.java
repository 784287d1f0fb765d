/*
 * Singleton ListPlaybackQueue that moves each callback-driven queue operation onto a background
 * executor. Each override submits a task that runs the parent method and hands any throwable to
 * the default uncaught-exception handler. The parent's callback dispatch also runs inside that
 * task. setQueue, setActivity and release are not overridden, so they still run on the caller's
 * thread.
 */
package com.dortemex.app.ytmusic.service;

import android.content.Context;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AsyncListPlaybackQueue extends ListPlaybackQueue {
    /**
     * Built lazily around the application context and reused for the life of the process.
     */
    private static AsyncListPlaybackQueue instance;
    private Context rootContext;

    public static AsyncListPlaybackQueue getInstance(Context context) {
        if (instance == null) {
            // The notifier is cleared during construction and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AsyncListPlaybackQueue(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private AsyncListPlaybackQueue(Context context) {
        this.rootContext = context;
    }

    /**
     * The base class reads its own package context field, so it is copied from rootContext here.
     */
    private void init() {
        this.context = this.rootContext;
    }

    @Override
    public void selectVideo(PlaylistEntry playlistEntry, AsyncCallbacks<PlaylistEntry> asyncCallbacks) {
        // The task has an empty id, an empty serial and zero delay; this method returns before the
        // selection is stored or reported.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AsyncListPlaybackQueue.super.selectVideo(playlistEntry, asyncCallbacks);
                } catch (Throwable throwable) {
                    // Forwarding the throwable to the process handler keeps it from being lost
                    // inside the executor.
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
                    AsyncListPlaybackQueue.super.fetchCurrent(asyncCallbacks);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void moveNext(boolean forcefully, AsyncCallbacks<PlaylistEntry> asyncCallbacks) {
        // The move reads and replaces currentVideo on the worker thread, not on the caller's.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AsyncListPlaybackQueue.super.moveNext(forcefully, asyncCallbacks);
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
                    AsyncListPlaybackQueue.super.movePrevious(forcefully, asyncCallbacks);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }
}
