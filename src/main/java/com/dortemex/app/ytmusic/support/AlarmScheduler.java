package com.dortemex.app.ytmusic.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Schedules the notification alarm one hour ahead.
 */
public class AlarmScheduler {

    /**
     * Both fields are set by the subclass init.
     */
    Context context;
    AlarmManager alarmManager;

    public void scheduleAlarm() {
        Intent notiAlarmIntent = new Intent(context, NotiAlarmReceiver_.class);
        // Request code 0 and flags 0 give the same PendingIntent on every call. The new alarm
        // therefore replaces any pending one for NotiAlarmReceiver_ rather than adding another.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, notiAlarmIntent, 0);
        scheduleAlarmInOneHour(pendingAlarmIntent);
    }

    private void scheduleAlarmInOneHour(PendingIntent pendingAlarmIntent) {
        // 1000 * 60 * 60L = 3,600,000 ms. The L keeps the sum in long arithmetic.
        long oneHourFromNow = System.currentTimeMillis() + 1000 * 60 * 60L;
        setAlarm(pendingAlarmIntent, oneHourFromNow);
    }

    private void setAlarm(PendingIntent pendingAlarmIntent, long atTime) {
        // Any exception leaves no alarm set and is not reported.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // it will work even in Doze mode
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atTime, pendingAlarmIntent);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // exact time, but might not run in Doze mode
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, atTime, pendingAlarmIntent);
            }
            else {
                // It might not run in exact time and never in doze mode
                alarmManager.set(AlarmManager.RTC_WAKEUP, atTime, pendingAlarmIntent);
            }
        } catch (Exception ignored) {}
    }
}
