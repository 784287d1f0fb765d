/*
 * Fills in `MainActivity`'s collaborators and views and moves several of its calls onto the main
 * thread. `onCreate` swaps in its own view notifier, assigns the services and registers itself as
 * a listener before the parent's `onCreate` runs. It then restores the notifier and sets the
 * layout, which triggers `onViewChanged`. `onViewChanged` binds the views and then calls
 * `initialize`, so the drawer setup always sees bound views. The spinner, dialog, progress and
 * store-page overrides run the parent's code through `UiThreadExecutor`, so they can be called
 * from any thread.
 */
package com.dortemex.app.ytmusic;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.dortemex.app.ytmusic.event.ProgressEvent;
import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.support.AppAlarmScheduler;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.greenrobot.eventbus.Subscribe;

public final class MainActivity_ extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public static IntentBuilder intentBuilder(Context context)
    {
        return new IntentBuilder(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The notifier is swapped only around setup and the parent's `onCreate`, so
        // `registerOnViewChangedListener` in `setUpComponents` attaches to this activity's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        setUpComponents(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires `onViewChanged`, and that in turn calls `initialize`.
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        return super.findViewById(id);
    }

    /**
     * These fields must be set before `super.onCreate`, because `initialize` and the menu code use
     * them. `YtService`, `AdManagerInstance` and `AppAlarmScheduler` are obtained through their
     * own `getInstance` calls.
     */
    private void setUpComponents(Bundle savedInstanceState)
    {
        settings = new ServicePrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        musicRepository = YtService.getInstance(this);
        adManager = AdManagerInstance.getInstance(this);
        alarmScheduler = AppAlarmScheduler.getInstance(this);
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
        // Ids missing from the layout give null. Only `progressLayer` is null-checked here, while
        // `initialize` uses the drawer, navigation view and toolbar directly.
        drawerLayout = hasViews.internalFindViewById(R.id.drawerLayout);
        navigationView = hasViews.internalFindViewById(R.id.navigationView);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        progressLayer = hasViews.internalFindViewById(R.id.progressLayer);
        if(progressLayer != null)
            progressLayer.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    hideProgress();
                }

            });
        // Runs after every content-view change, because all three `setContentView` overloads
        // notify this listener.
        initialize();
    }

    @Override
    void setUpCountrySpinner(final Spinner spinner)
    {
        // The spinner is set up from the update-check failure callback, and this wrapper moves
        // that work onto the main thread whatever thread it is called on.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                MainActivity_.super.setUpCountrySpinner(spinner);
            }

        }
        , 0L);
    }

    @Override
    void showFontSizeDialog()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                MainActivity_.super.showFontSizeDialog();
            }

        }
        , 0L);
    }

    @Override
    @Subscribe
    public void onEvent(final ProgressEvent event)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                MainActivity_.super.onEvent(event);
            }

        }
        , 0L);
    }

    @Override
    void openStorePage()
    {
        // Called from the update-check success callback; both the activity launch and `finish` are
        // done on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                MainActivity_.super.openStorePage();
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
         * Same launch order as the other intent builders: support fragment, platform fragment,
         * `Activity` context, then a plain start that returns no result.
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
            super(context, MainActivity_.class);
        }
    }

}
