/*
 * Launches the main activity once and checks what a start leaves behind: the application class,
 * two navigation drawer titles, the action bar, the launch time stored in ServicePrefs, and a
 * pending alarm aimed at NotiAlarmReceiver_. A timestamp taken before setup is the lower bound for
 * both the stored launch time and the alarm's trigger time.
 */
package com.dortemex.app.ytmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;

import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.support.NotiAlarmReceiver_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsDrawerToolbarAndFourSectionsAndSchedulesTheAlarm() {
        // Taken before the activity is built, so anything the start records must be at or after
        // this moment.
        long before = System.currentTimeMillis();
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Fails after 10 s if the container never reaches four sections.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.container)).getChildCount() == 4);

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication_);
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        assertEquals(activity.getString(R.string.nav_title_playlist), navigation.getMenu().findItem(R.id.playlist).getTitle().toString());
        assertEquals(activity.getString(R.string.label_font_size), navigation.getMenu().findItem(R.id.fontScale).getTitle().toString());
        assertNotNull(activity.getSupportActionBar());
        assertTrue(new ServicePrefs(activity).getLaunchedTime().get() >= before);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is opened through its shadow to read the component it would
        // start.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(NotiAlarmReceiver_.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The trigger must be at least one hour (60 * 60 * 1000 = 3 600 000 ms) after the test
        // began. A trigger 3 600 000 ms after before passes, and one a millisecond earlier fails.
        assertTrue(alarm.triggerAtTime - before >= 60 * 60 * 1000L);
    }
}
