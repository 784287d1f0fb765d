/*
 * Robolectric tests that drive the lock screen as a user would. The first test opens it from the
 * floating player's lock button, then checks its window flags, the clock placed at the position
 * stored in ServicePrefs, and the floating player's mask staying shown while the screen is open.
 * It then steps the paused main looper's clock to check the dim after 5 seconds and the lock layer
 * after 30. It also checks that a tap restarts both timers and that a full swipe finishes the
 * activity. The second test checks that a screen-off broadcast dims and locks at once and that a
 * ringing call closes the screen.
 */
package com.dortemex.app.ytmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextClock;

import com.dortemex.app.ytmusic.service.ServicePrefs;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 14: the lock screen, opened from the floating player. */
public class LockScreenTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static float brightness(LockActivity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * Moves the paused main looper forward to an absolute uptime. A target already passed gives a
     * zero wait, so idleUntil(0) only runs the work already due and lets no time pass.
     */
    private static void idleUntil(long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, uptime - SystemClock.uptimeMillis())));
    }

    @Test
    public void floatingLockControlOpensLockScreen() {
        ServicePrefs prefs = new ServicePrefs(app());
        // The position is stored before the screen opens so the activity can read it at setup. It
        // is checked again after the lock layer appears, so the layer must not move the clock.
        prefs.getLockClockPosX().put(30);
        prefs.getLockClockPosY().put(40);
        FloatingPlayerTest.startOn(FloatingPlayerTest.entries(2, -1));
        View floating = FloatingPlayerTest.overlays().get(0);
        floating.findViewById(R.id.lock).performClick();
        // The timers start somewhere between start and opened, because setup itself can use
        // uptime. The checks therefore pair start with 4900 and opened with 5000 (or 29900 and
        // 30000). The screen must still be bright just before the earliest possible deadline and
        // dim by the latest.
        long start = SystemClock.uptimeMillis();
        ActivityController<LockActivity_> controller = Robolectric.buildActivity(LockActivity_.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        long opened = SystemClock.uptimeMillis();
        LockActivity_ lock = controller.get();
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with both bits checks that both are set, whatever other flags the window
        // carries.
        assertEquals(flags, lock.getWindow().getAttributes().flags & flags);
        TextClock clock = lock.findViewById(R.id.clock);
        // Called by hand so the clock counts as visible and fills its text before the length
        // check.
        clock.onVisibilityAggregated(true);
        assertTrue(clock.getText().length() > 0);
        assertEquals(30f, clock.getX(), 0);
        assertEquals(40f, clock.getY(), 0);
        View floatingMask = floating.findViewById(R.id.mask);
        waitFor(() -> floatingMask.getVisibility() == View.VISIBLE);

        // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, meaning the system
        // brightness; 0.01 is the dimmed level.
        assertEquals(-1f, brightness(lock), 0);
        idleUntil(start + 4900);
        assertEquals(-1f, brightness(lock), 0);
        idleUntil(opened + 5000);
        assertEquals(0.01f, brightness(lock), 0);
        View lockLayer = lock.findViewById(R.id.lockLayer);
        idleUntil(start + 29900);
        assertEquals(View.GONE, lockLayer.getVisibility());
        idleUntil(opened + 30000);
        assertEquals(View.VISIBLE, lockLayer.getVisibility());
        assertEquals((int) prefs.getLockClockPosX().get(), (int) clock.getX());
        assertEquals((int) prefs.getLockClockPosY().get(), (int) clock.getY());

        // The tap must restore full brightness, keep the lock layer hidden and restart the 5
        // second dim timer from the tap.
        lock.findViewById(R.id.layer).performClick();
        long tapped = SystemClock.uptimeMillis();
        idleUntil(tapped + 4900);
        assertEquals(-1f, brightness(lock), 0);
        assertEquals(View.GONE, lockLayer.getVisibility());
        idleUntil(tapped + 5000);
        assertEquals(0.01f, brightness(lock), 0);

        View swipe = lock.findViewById(R.id.swipe);
        // A drag from x 5 to the view's full width within 20 ms of event time is what finishes the
        // activity.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, swipe.getWidth(), 5, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, swipe.getWidth(), 5, 0));
        assertTrue(lock.isFinishing());
        // The mask on the floating player is hidden only after the lock screen goes through
        // destroy.
        controller.pause().stop().destroy();
        waitFor(() -> floatingMask.getVisibility() == View.GONE);
    }

    @Test
    public void screenOffMasksAtOnceAndRingingCallCloses() {
        LockActivity_ lock = Robolectric.buildActivity(LockActivity_.class,
                LockActivity_.intentBuilder(app()).get()).setup().get();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // No time passes here, so the dim and the lock layer must come straight from the broadcast
        // rather than from a timer.
        idleUntil(0);
        assertEquals(0.01f, brightness(lock), 0);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lockLayer).getVisibility());
        assertFalse(lock.isFinishing());

        TelephonyManager telephony = (TelephonyManager) lock.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow sets the call state to ringing with the number "1". Idling then delivers the
        // change, and the screen must finish.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        idleUntil(0);
        assertTrue(lock.isFinishing());
    }
}
