/*
 * Wraps the lock screen activity with view binding, service lookups, a screen-off receiver and
 * timed main-thread calls. `onCreate` first swaps in this activity's own view notifier and runs
 * `setUpComponents`, so the listener registration and the field assignments happen before
 * `LockActivity.onCreate`. It then restores the previous notifier and sets the layout, which fires
 * `onViewChanged` to bind the views. The screen-off receiver is registered during setup and
 * unregistered in `onDestroy`, so the two must stay paired. The brightness and mask overrides
 * defer the parent's bodies onto the main thread, some of them after a delay.
 */
package com.dortemex.app.ytmusic;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.dortemex.app.ytmusic.service.ServicePrefs;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LockActivity_ extends LockActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Receives the listener registered in `setUpComponents` and is told by each `setContentView`
     * overload to run `onViewChanged`.
     */
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
    private final IntentFilter screenOffFilter = new IntentFilter();
    /**
     * Forwards every `ACTION_SCREEN_OFF` broadcast to `onScreenOff` while the activity is between
     * `onCreate` and `onDestroy`.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            onScreenOff(context, intent);
        }

    };

    public static IntentBuilder intentBuilder(Context context)
    {
        return new IntentBuilder(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The static notifier is swapped only for the span of setup and the parent's `onCreate`,
        // so listeners registered there attach to this activity's notifier and not to another's.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        setUpComponents(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the notifier is restored; it still reaches `onViewChanged` because the
        // listener lives in `viewNotifier` itself.
        setContentView(R.layout.activity_lock);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        return super.findViewById(id);
    }

    private void setUpComponents(Bundle savedInstanceState)
    {
        servicePrefs = new ServicePrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Full-screen is set here, before the parent's `onCreate` and before any content view
        // exists.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // `initialize` runs before the screen-off receiver is registered, so screen-off broadcasts
        // can't reach `onScreenOff` until it returns.
        initialize();
        registerReceiver(screenOffReceiver, screenOffFilter);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews)
    {
        // Any id missing from the current layout yields null, which is why the click listeners
        // below are attached only after a null check.
        layer = hasViews.internalFindViewById(R.id.layer);
        lockLayer = hasViews.internalFindViewById(R.id.lockLayer);
        clock = hasViews.internalFindViewById(R.id.clock);
        swipeButton = hasViews.internalFindViewById(R.id.swipe);
        if(lockLayer != null) {
            lockLayer.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    onLockLayerClicked();
                }

            });
        }
        if(layer != null) {
            layer.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    onLayerClicked();
                }

            });
        }
        // `setupViews` is called only after all four view fields are assigned and the click
        // listeners are set.
        setupViews();
    }

    @Override
    public void onDestroy()
    {
        // Unregistering before the parent's teardown pairs with the `registerReceiver` call in
        // `setUpComponents`.
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    void reserveDownBrightness()
    {
        // Runs the parent's body on the main thread 5000 ms later. The id "reserveDownBrightness"
        // tags the pending task in `UiThreadExecutor`, so it can be cancelled by that id.
        UiThreadExecutor.runTask("reserveDownBrightness", new Runnable() {

            @Override
            public void run()
            {
                LockActivity_.super.reserveDownBrightness();
            }

        }
        , 5000L);
    }

    @Override
    void reserveMask()
    {
        // Same pattern as above, but the parent's body runs 30000 ms later under the id
        // "reserveMask".
        UiThreadExecutor.runTask("reserveMask", new Runnable() {

            @Override
            public void run()
            {
                LockActivity_.super.reserveMask();
            }

        }
        , 30000L);
    }

    @Override
    void applyMask()
    {
        // A zero delay with no id simply hands the parent's `applyMask` to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                LockActivity_.super.applyMask();
            }

        }
        , 0L);
    }

    @Override
    void setBrightness(final float brightness)
    {
        // `brightness` is final so the runnable can capture it and pass it through unchanged to
        // the parent on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                LockActivity_.super.setBrightness(brightness);
            }

        }
        , 0L);
    }

    public static class IntentBuilder
        extends ActivityIntentBuilder<IntentBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        /**
         * Picks the launcher in a fixed order: support fragment, then platform fragment, then an
         * `Activity` context, and otherwise a plain `startActivity`. On that last path no result
         * can come back and `requestCode` is ignored. The support-fragment path passes no
         * `lastOptions`.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode)
        {
            if(supportFragment != null)
                supportFragment.startActivityForResult(intent, requestCode);
            else
            if(fragment != null)
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            else
            if(context instanceof Activity)
                android.support.v4.app.ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            else
                context.startActivity(intent, lastOptions);
            return new PostActivityStarter(context);
        }

        public IntentBuilder(Context context)
        {
            super(context, LockActivity_.class);
        }
    }

}
