/*
 * On each alarm broadcast, re-arms the next alarm. Then, only in certain hours and when the stored
 * launched time is far enough back, it fetches this week's top-views track chart for the saved
 * country and posts a notification for one random item among the first 20. The launched time in
 * prefs is shared state: isRecentlyNotified reads it and scheduleNextCheck pushes it forward.
 */
package com.dortemex.app.ytmusic.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.MainActivity_;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.service.MusicRepository;
import com.dortemex.app.ytmusic.service.ServicePrefs;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

public class TopChartAlarmReceiver extends BroadcastReceiver {
    NotificationManager notificationManager;
    ServicePrefs prefs;
    AlarmScheduler scheduler;
    MusicRepository musicRepository;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The next alarm is set first and on every broadcast, so the checks continue even when
        // this one is skipped.
        this.scheduler.scheduleAlarm();

        if (!isQuietHours() && !isRecentlyNotified()) {
            loadTopChart(context);

            // Runs right after the fetch is requested, whatever its outcome, since only a success
            // callback is given.
            scheduleNextCheck();
        }

        setResultCode(Activity.RESULT_OK);
    }

    private boolean isQuietHours() {
        Calendar calendar = Calendar.getInstance();
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        // True for every hour except 8, 12, 18, 19 and 20; at 12, for example, the method returns
        // false and the check may go on.
        return (curHour != 8 && curHour != 12) && (curHour != 18 && curHour != 19 && curHour != 20);
    }

    private boolean isRecentlyNotified() {
        // With no stored time, last equals now, so the difference is 0 and the method returns
        // true.
        long last = prefs.getLaunchedTime().getOr(System.currentTimeMillis());
        long now = System.currentTimeMillis();
        // The window is 30 * 60 * 1000 * 60 = 108,000,000 ms, or 30 hours, which still fits in an
        // int; a stored time in the future gives a negative difference, which also counts as
        // recent.
        return (now - last) <= 30 * 60 * 1000 * 60;
    }

    private void scheduleNextCheck() {
        long last = prefs.getLaunchedTime().getOr(System.currentTimeMillis());
        // Moves the stored time 6 * 60 * 1000 * 60 = 21,600,000 ms (6 hours) past its old value,
        // or past now when none is stored: a stored T becomes T + 6 h.
        prefs.getLaunchedTime().put(last + 6 * 60 * 1000 * 60);
    }

    private void loadTopChart(Context context) {
        musicRepository.fetchChartByEntity(
                AppUtils.buildRegionKey(AppUtils.currentWeekKey(), prefs.getCountryId().get()), MediaType.TRACK, ChartType.TOP_VIEWS_CHART, new AsyncCallbacks<Chart>()
                        .setSuccessCallback(response -> showRandomChartItem(context, response))
        );
    }

    private void showRandomChartItem(Context context, Chart chart) {
        if(chart != null) {
            // chartIndex comes from nextInt(0, 20). The loop calls next() chartIndex + 1 times, so
            // detail is the item at zero-based position chartIndex, one of the top 20.
            int chartIndex = org.apache.commons.lang3.RandomUtils.nextInt(0, 20);
            Collection<Content> chartItems = chart.getContents();
            Content detail = null;
            try {
                Iterator<Content> iterator = chartItems.iterator();
                // If the chart has fewer than chartIndex + 1 items, next() throws, the catch
                // swallows it, and detail keeps the last item reached; an empty or null collection
                // leaves detail null, so nothing is shown.
                for(int i=0; i <= chartIndex; i++){
                    detail = iterator.next();
                }
            } catch (Exception e) {

            }
            if(detail != null) showNotification(context, detail);
        }
    }

    private Notification showNotification(Context context, Content detail) {
        Intent intent = MainActivity_.intentBuilder(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).get();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder
                = ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                ? new NotificationCompat.Builder(context, ensureChannel(context))
                : new NotificationCompat.Builder(context))
                .setContentTitle(detail.getVideoTitle())
                .setContentText(context.getString(R.string.message_noti))
                .setTicker(detail.getVideoTitle())
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        Notification notification = builder.build();
        // The fixed id means each new notification replaces the previous one instead of stacking.
        notificationManager.notify(999999991, notification);
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String ensureChannel(Context context) {
        String channelId = context.getString(R.string.label_noti_channel_alarm);
        // The channel is created only when it is missing, so repeated calls reuse it; its id, name
        // and description all come from the same string resource.
        if(this.notificationManager.getNotificationChannel(channelId) == null){
            NotificationChannel channel = new NotificationChannel(channelId, context.getText(R.string.label_noti_channel_alarm), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.label_noti_channel_alarm));
            this.notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }
}
