/*
 * Application class that turns on multidex, crash reporting and the default event bus, checks that
 * the database can be opened, and passes memory-pressure signals on to the image cache.
 * `initCrashReporting` is the entry point and calls `initDatabase` last.
 */
package com.dortemex.app.ytmusic;

import io.fabric.sdk.android.Fabric;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.dortemex.app.ytmusic.support.DatabaseHelper;
import com.dortemex.app.ytmusic.support.GlideHelper;
import com.crashlytics.android.Crashlytics;

import org.greenrobot.eventbus.EventBus;

public class MainApplication extends MultiDexApplication
{

    void initCrashReporting()
    {
        Fabric.with(this, new Crashlytics());
        // Installs the process-wide default bus with no-subscriber logging and `NoSubscriberEvent`
        // posting turned off. It must run before any code calls `EventBus.getDefault()`.
        EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).installDefaultEventBus();
        initDatabase();
    }

    void initDatabase()
    {
        DatabaseHelper helper = new DatabaseHelper(this);
        try {
            // Getting a writable database makes the helper create or upgrade the schema, so a
            // broken file shows up here as an exception.
            helper.getWritableDatabase();
        } catch(Exception e) {
            // The database can't be opened; drop it so it gets created again.
            deleteDatabase(getString(R.string.db_name));
        } finally {
            // Closes the helper in every case, including after the database has been deleted.
            helper.close();
        }
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // `MultiDex.install` runs right after the base context is attached, before other app code
        // needs classes from the secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        GlideHelper.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Passes the system's trim level straight to Glide, which decides how much cached memory
        // to release.
        GlideHelper.get(this).trimMemory(level);
    }
}
