/*
 * Fills the fields that TopChartAlarmReceiver reads from the incoming context, then hands the
 * broadcast to the inherited onReceive. Those fields are the preferences, the notification
 * manager, the alarm scheduler and the YtService repository.
 */
package com.dortemex.app.ytmusic.support;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.service.YtService;

public final class NotiAlarmReceiver_ extends TopChartAlarmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The fields are set again on every broadcast and always before the parent's onReceive
        // reads them, so they are ready whichever receiver object handles the broadcast.
        initFields(context);
        super.onReceive(context, intent);
    }

    private void initFields(Context context) {
        prefs = new ServicePrefs(context);
        notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        scheduler = AppAlarmScheduler.getInstance(context);
        musicRepository = YtService.getInstance(context);
    }
}
