/*
 * Records the application instance and starts crash reporting before `MainApplication`'s
 * `onCreate` runs. The database check is moved to a background thread, and anything it throws
 * there is sent to the default uncaught-exception handler.
 */
package com.dortemex.app.ytmusic;

import org.androidannotations.api.BackgroundExecutor;

public final class MainApplication_ extends MainApplication
{

    private static MainApplication instance;

    @Override
    public void onCreate()
    {
        instance = this;
        initComponents();
        super.onCreate();
    }

    private void initComponents()
    {
        initCrashReporting();
    }

    @Override
    void initDatabase()
    {
        // The database open and any delete run on a background executor, so `onCreate` does not
        // wait for them.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute()
            {
                try {
                    MainApplication_.super.initDatabase();
                } catch(Throwable e) {
                    // Without this, a throwable from the background task would not reach the
                    // handler that crash reporting installed for the process.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
