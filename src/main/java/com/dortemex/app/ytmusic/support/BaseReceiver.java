/*
 * Receiver base class that asks its AlarmScheduler delegate to schedule the alarm on every
 * broadcast. onBoot and onPackageReplaced ask again when a subclass calls them.
 */
package com.dortemex.app.ytmusic.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BaseReceiver extends BroadcastReceiver {

    /**
     * Not assigned in this class, so a subclass has to set it before onReceive runs.
     */
    AlarmScheduler delegate;

    @Override
    public void onReceive(Context context, Intent intent) {
        delegate.scheduleAlarm();
    }

    void onBoot(Context context) {
        delegate.scheduleAlarm();
    }

    void onPackageReplaced(Context context) {
        delegate.scheduleAlarm();
    }
}
