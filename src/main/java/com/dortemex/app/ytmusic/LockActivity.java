/*
 * Shows over the keyguard and keeps the screen on until a swipe or an incoming call closes it.
 * After setup, two delayed steps follow: dimming to 0.01, then the black mask with a newly placed
 * clock. A tap on the layer restores brightness, removes the mask and restarts both delays. The
 * clock position picked while masking is stored in ServicePrefs and read back at the next
 * setupViews. LockScreenEvent true at setup and false at destroy brackets the screen's lifetime
 * for listeners.
 */
package com.dortemex.app.ytmusic;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortemex.app.ytmusic.event.LockScreenEvent;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.support.FontScaleObserver;
import com.ebanx.swipebtn.SwipeButton;

import org.androidannotations.api.UiThreadExecutor;
import org.apache.commons.lang3.RandomUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * The lock screen over the keyguard: a clock and a swipe button; the screen dims after a while
 * and a black mask covers it later, a tap brings it back. Field values come from the
 * LockActivity_ subclass: services before super.onCreate, views in onViewChanged.
 */
public class LockActivity extends AppCompatActivity
{

    /**
     * Keeps the clock position between lock screen sessions.
     */
    ServicePrefs servicePrefs;
    AudioManager audioManager;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    /**
     * layer is the area the clock may move within; lockLayer is the black mask shown over it.
     */
    View layer;
    View lockLayer;
    TextView clock;
    SwipeButton swipeButton;

    /**
     * A ringing or answered call closes the lock screen.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The idle state is ignored, so the end of a call does nothing here.
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(new FontScaleObserver.AtCreate(this));
    }

    /**
     * Runs before super.onCreate and before the layout.
     */
    void initialize()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered here and removed with LISTEN_NONE in onDestroy; without that removal, a later
        // call could still reach finish on a destroyed screen.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Runs once the views are bound.
     */
    void setupViews()
    {
        // Starts the clock where the last mask left it.
        clock.setX(servicePrefs.getLockClockPosX().get());
        clock.setY(servicePrefs.getLockClockPosY().get());
        swipeButton.setOnStateChangeListener(active -> {
            if (active) {
                finish();
            }
        });
        // The floating player listens: the lock is on until onDestroy.
        EventBus.getDefault().post(new LockScreenEvent(true));
        // Both calls only schedule their work, so the screen starts bright and unmasked.
        reserveDownBrightness();
        reserveMask();
    }

    /**
     * LockActivity_ runs this 5 s after the call.
     */
    void reserveDownBrightness()
    {
        setBrightness(0.01f);
    }

    /**
     * LockActivity_ runs this 30 s after the call.
     */
    void reserveMask()
    {
        applyMask();
    }

    /**
     * Covers the screen with the black layer and moves the clock to a random place within the
     * screen, which is stored.
     */
    void applyMask()
    {
        lockLayer.setVisibility(View.VISIBLE);
        // The upper bound is exclusive, and max(0, …) keeps the range valid when the clock is as
        // wide as the layer. Example: with a layer width of 1080 and a clock width of 400, x falls
        // in 0..679; with equal widths both bounds are 0 and x is 0.
        int x = RandomUtils.nextInt(0, Math.max(0, layer.getWidth() - clock.getWidth()));
        int y = RandomUtils.nextInt(0, Math.max(0, layer.getHeight() - clock.getHeight()));
        clock.setX(x);
        clock.setY(y);
        servicePrefs.getLockClockPosX().put(x);
        servicePrefs.getLockClockPosY().put(y);
    }

    /**
     * From 0 (dark) to 1 (full); BRIGHTNESS_OVERRIDE_NONE (-1) goes back to the user's setting.
     */
    void setBrightness(float brightness)
    {
        // setAttributes is what makes the window apply the changed brightness.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightness;
        getWindow().setAttributes(params);
    }

    /**
     * The mask and the layer beneath it share one tap handler.
     */
    void onLockLayerClicked()
    {
        onLayerClicked();
    }

    /**
     * A tap brings the brightness back, takes the mask away and starts both delays again.
     */
    void onLayerClicked()
    {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        lockLayer.setVisibility(View.GONE);
        // Pending delays are cancelled before being scheduled again, so a tap resets the timers
        // instead of adding a second pair.
        UiThreadExecutor.cancelAll("reserveDownBrightness");
        UiThreadExecutor.cancelAll("reserveMask");
        reserveDownBrightness();
        reserveMask();
    }

    /**
     * The screen turned off while the lock screen shows: it stays, dimmed and masked, at once.
     */
    void onScreenOff(Context context, Intent intent)
    {
        // Cancelling first keeps a pending mask from moving the clock again later.
        UiThreadExecutor.cancelAll("reserveDownBrightness");
        UiThreadExecutor.cancelAll("reserveMask");
        setBrightness(0.01f);
        applyMask();
    }

    @Override
    public void onDestroy()
    {
        // No dim or mask task may run on a destroyed screen.
        UiThreadExecutor.cancelAll("reserveDownBrightness");
        UiThreadExecutor.cancelAll("reserveMask");
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Posted before super.onDestroy; FloatingPlayerBase hides its mask when it receives false.
        EventBus.getDefault().post(new LockScreenEvent(false));
        super.onDestroy();
    }
}
