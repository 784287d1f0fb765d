/*
 * Checks the font scale dialog, the hourly notification alarm and memory trimming against the
 * running app. A Progress subscriber counts the start and end events the app posts for its
 * requests on the EventBus, so a test and its teardown can wait until no request is running.
 * setHour replaces the default time zone so the app sees a chosen local hour. alarm() delivers the
 * NotiAlarmReceiver_ broadcast and idles the main looper. Each alarm test then checks the stored
 * launched time, which a notifying alarm moves 6 hours forward, and the next scheduled alarm.
 */
package com.dortemex.app.ytmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.event.CountryChangedEvent;
import com.dortemex.app.ytmusic.event.ProgressEvent;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.support.CommonReceiver_;
import com.dortemex.app.ytmusic.support.NotiAlarmReceiver_;
import com.dortemex.app.ytmusic.support.OptionsRequestManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 15-17: the font size dialog, the hourly chart notification and memory trimming. */
public class FontNotificationTest extends AppTestBase {

    /**
     * Milliseconds in an hour, the unit for launched times and alarm trigger times.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Captured when the test object is built, before any setHour call, so teardown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Progress progress = new Progress();
    private Application app;
    private ServicePrefs prefs;

    @Before
    public void countRequests() {
        app = RuntimeEnvironment.getApplication();
        prefs = new ServicePrefs(app);
        // Registered before each test, so the count of every request's start and end events begins
        // at zero.
        EventBus.getDefault().register(progress);
    }

    /** Lets the requests the test started end before the base class resets the app's singletons. */
    @After
    public void endRequestsAndRestoreZone() {
        waitFor(progress::quiet);
        // Restoring the zone keeps later tests from running in a shifted hour.
        TimeZone.setDefault(zone);
    }

    @Test
    public void fontSizeDialogStoresTheScaleAndTheRestartedScreenAppliesIt() {
        // Starting from 1.0 makes the dialog open with the normal choice checked.
        prefs.getFontScale().put(1.0f);
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.fontScale));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.id.normal, ((RadioGroup) dialog.findViewById(R.id.scales)).getCheckedRadioButtonId());

        // Picking tiny must store 0.7, finish the screen and start it again. The restarted
        // activity is built from that intent to show the stored scale reaches its configuration.
        dialog.findViewById(R.id.tiny).performClick();
        assertEquals(0.7f, prefs.getFontScale().get(), 0f);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), restart.getComponent().getClassName());
        MainActivity_ restarted = Robolectric.buildActivity(MainActivity_.class, restart).setup().get();
        assertEquals(0.7f, restarted.getResources().getConfiguration().fontScale, 0f);
    }

    @Test
    public void alarmAtANotifyingHourPostsATopTrackOfTheWeekOpeningTheMainScreen() {
        // 19 is one of the notifying hours.
        setHour(19);
        prefs.getCountryId().put("us");
        YtService repository = YtService.getInstance(app);
        // The posted change may start requests, and waiting for quiet lets them end before the
        // chart is fetched for comparison.
        EventBus.getDefault().post(new CountryChangedEvent());
        waitFor(progress::quiet);
        AtomicReference<Chart> chart = new AtomicReference<>();
        repository.fetchChartByEntity(AppUtils.buildRegionKey(AppUtils.currentWeekKey(), "us"), MediaType.TRACK,
                ChartType.TOP_VIEWS_CHART, new AsyncCallbacks<Chart>().setSuccessCallback(chart::set));
        waitFor(() -> chart.get() != null);
        // The first 20 titles of this week's track chart for "us" are the titles the notification
        // may carry.
        List<String> top20 = chart.get().getContents().stream().limit(20).map(Content::getVideoTitle)
                .collect(Collectors.toList());
        // 31 hours ago is past the 30-hour limit, so this alarm notifies.
        long opened = System.currentTimeMillis() - 31 * HOUR;
        prefs.getLaunchedTime().put(opened);

        long before = System.currentTimeMillis();
        alarm();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(top20.contains(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE))));
        assertEquals(MainActivity_.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A notifying alarm moves the launched time 6 hours forward, here to 25 hours ago.
        assertEquals(opened + 6 * HOUR, (long) prefs.getLaunchedTime().get());
        assertRescheduled(before);
    }

    @Test
    public void bootCompletedAndPackageReplacedRescheduleTheAlarm() {
        // Both intents must resolve to CommonReceiver_ through the manifest, and calling its
        // onReceive directly must schedule the next alarm.
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_BOOT_COMPLETED),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()))}) {
            assertEquals(CommonReceiver_.class.getName(),
                    app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
            long before = System.currentTimeMillis();
            new CommonReceiver_().onReceive(app, intent);
            assertRescheduled(before);
        }
    }

    @Test
    public void lowMemoryAndTrimMemoryReachTheImageCacheWhichALoadMaySkip() {
        // The maximum size is 2, and each SimpleResource counts as size 1, so the two puts fill
        // the cache.
        LruResourceCache cache = new LruResourceCache(2);
        Glide.init(app, new GlideBuilder().setMemoryCache(cache));
        // Glide listens to the application itself; without that, only the app's own forwarding reaches it.
        app.unregisterComponentCallbacks(Glide.get(app));
        try {
            cache.put(new ObjectKey("a"), new SimpleResource<>("a"));
            cache.put(new ObjectKey("b"), new SimpleResource<>("b"));
            // At TRIM_MEMORY_UI_HIDDEN, Glide's LRU cache trims to half its maximum, 1, evicting
            // one entry; onLowMemory then clears it.
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            assertEquals(1, cache.getCurrentSize());
            app.onLowMemory();
            assertEquals(0, cache.getCurrentSize());
            // a load that skips the memory cache (the sections' header images) still fetches what no cache holds
            RequestOptions options = ReflectionHelpers.getField(((OptionsRequestManager) Glide.with(app)).asBitmap().skipMemoryCache(true), "requestOptions");
            // The load must skip the memory cache without being limited to cached results, since
            // with the cache just emptied such a limit would leave it nothing to load.
            assertTrue(options.isSkipMemoryCacheSet() && !options.getOnlyRetrieveFromCache());
        } finally {
            Glide.tearDown();
        }
    }

    @Test
    public void notifiesOnlyAt8And12And18To20AndReschedulesEveryHour() {
        // Hours whose alarm notifies; at every other hour the launched time is left as it was.
        List<Integer> notifying = Arrays.asList(8, 12, 18, 19, 20);
        for (int hour = 0; hour < 24; hour++) {
            setHour(hour);
            // Every hour starts 31 hours after the last launch, so only the hour decides whether
            // the alarm notifies.
            long opened = System.currentTimeMillis() - 31 * HOUR;
            prefs.getLaunchedTime().put(opened);
            long before = System.currentTimeMillis();
            alarm();
            assertEquals("hour " + hour, notifying.contains(hour) ? opened + 6 * HOUR : opened,
                    (long) prefs.getLaunchedTime().get());
            assertRescheduled(before);
        }
    }

    @Test
    public void notifiesOnlyWhenOpenedMoreThan30HoursAgo() {
        setHour(19);
        // One minute short of 30 hours, so the alarm must leave the time unchanged.
        long opened = System.currentTimeMillis() - 30 * HOUR + 60000;
        prefs.getLaunchedTime().put(opened);
        alarm();
        assertEquals(opened, (long) prefs.getLaunchedTime().get());

        // One minute past 30 hours notifies, and the time moves to 24 hours and 1 minute ago,
        // which is under the limit again.
        opened = System.currentTimeMillis() - 30 * HOUR - 60000;
        prefs.getLaunchedTime().put(opened);
        alarm();
        assertEquals(opened + 6 * HOUR, (long) prefs.getLaunchedTime().get());
        // Moved on by 6 hours, the time is now recent again: the next alarm does not notify.
        alarm();
        assertEquals(opened + 6 * HOUR, (long) prefs.getLaunchedTime().get());
    }

    /** A default time zone whose hour is now {@code hour}, on the date the app's week keys are formatted in. */
    private static void setHour(int hour) {
        // For example, at 15:30 in the week-key zone, hour 19 gives that zone's offset plus 4
        // hours, so local time reads 19:30 on the same date. A SimpleTimeZone has no daylight
        // saving, so the offset stays fixed.
        TimeZone keys = AppUtils.WEEK_DATE_FORMAT.getTimeZone();
        Calendar now = Calendar.getInstance(keys);
        TimeZone.setDefault(new SimpleTimeZone(
                (int) (keys.getOffset(now.getTimeInMillis()) + (hour - now.get(Calendar.HOUR_OF_DAY)) * HOUR), "test"));
    }

    /** The alarm's broadcast, delivered as the system does. */
    private void alarm() {
        // An explicit intent to the receiver; idling runs the queued main-looper work so the
        // alarm's effects are visible when this returns.
        app.sendBroadcast(new Intent(app, NotiAlarmReceiver_.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Counts the app's requests by the progress states it posts (true at the start, false at the end). */
    public static class Progress {
        private final AtomicInteger running = new AtomicInteger();

        @Subscribe
        public void onEvent(ProgressEvent state) {
            // Each true adds one and each false subtracts one, so the count is the number of
            // requests still running as long as each posts once at its start and once at its end.
            running.addAndGet(state.getValue() ? 1 : -1);
        }

        /** No request running and no task waiting on the main looper that could start one. */
        boolean quiet() {
            // Both checks are needed, because work still queued on the main looper may not yet
            // have posted its start event.
            return running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    private void assertRescheduled(long before) {
        // The next alarm's pending intent must target NotiAlarmReceiver_ and fire at least an hour
        // after the time taken before the alarm ran.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(NotiAlarmReceiver_.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.triggerAtTime >= before + HOUR);
    }
}
