/*
 * Provides one process-wide scheduler built on the application context. getInstance creates it on
 * the first call and runs init, which fills the inherited alarmManager and context fields that
 * scheduleAlarm needs; later calls return the same object and ignore their context argument.
 */
package com.dortemex.app.ytmusic.support;

import android.app.AlarmManager;
import android.content.Context;

public final class AppAlarmScheduler extends AlarmScheduler {

    private static AppAlarmScheduler instance;

    private Context appContext;

    private AppAlarmScheduler(Context context) {
        appContext = context;
    }

    public static AppAlarmScheduler getInstance(Context context) {
        if (instance == null) {
            // init runs between the two replaceNotifier calls, and the value returned by the first
            // call is passed back afterwards.
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept, so an Activity passed in is not held by the
            // static instance.
            instance = new AppAlarmScheduler(context.getApplicationContext());
            instance.init();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        return instance;
    }

    private void init() {
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        context = appContext;
    }
}
