/*
 * Subclass of PlayerContentActivity that wires its services, intent extras, views and click
 * handling, and moves some superclass methods onto the main thread. In onCreate the services are
 * assigned, the extras are read and initQueue runs, all before the superclass's onCreate. The
 * registered view listener then fires on every setContentView call: it looks up the spinner and
 * playlist view, hooks up the add button and calls initViews. The overrides of
 * selectCurrentPlaylist, onPlaylistsLoaded, loadQueueItems and showInPlaylist queue the superclass
 * method through UiThreadExecutor instead of running it directly.
 */
package com.dortemex.app.ytmusic;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.service.AsyncListPlaybackQueue;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.ui.adapter.HomeChartAdapter;

import java.util.Collection;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayerContentActivity_ extends PlayerContentActivity implements HasViews, OnViewChangedListener {
    /**
     * Collects this activity as a view-change listener during onCreate. Each setContentView
     * override fires it afterwards.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes viewInjector the process-wide current notifier, so the registration inside
        // initServices lands in it. The previous notifier is put back once onCreate is done.
        final OnViewChangedNotifier previousViewInjector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        initServices(savedInstanceState);
        // Runs after initServices, so every injected field is set before the superclass's onCreate
        // executes.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewInjector);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when the current layout has no view with that id.
        return findViewById(id);
    }

    /**
     * Registration must happen while viewInjector is the current notifier. initQueue runs last
     * because it may use every field assigned above.
     */
    private void initServices(Bundle savedInstanceState) {
        settings = new ServicePrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        playlistRepository = YtService.getInstance(this);
        nowPlaying = AsyncListPlaybackQueue.getInstance(this);
        queueAdapter = HomeChartAdapter.create(this);
        injectExtras();
        initQueue();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the layout is set means onViewChanged always sees the new views. The
        // same holds for the two overloads below.
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    public static PlayerContentIntentBuilder intentBuilder(Context context) {
        return new PlayerContentIntentBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either field is null if the layout lacks that id.
        playlistSpinner = hasViews.internalFindViewById(R.id.spinner);
        container = hasViews.internalFindViewById(R.id.playlistView);
        {
            View view = hasViews.internalFindViewById(R.id.addToPlaylist);
            // The click handler is only attached when the layout contains the add button.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PlayerContentActivity_.this.toggleMovieInPlaylist();
                    }
                });
            }
        }
        initViews();
    }

    /**
     * Each extra is read only when its key is present, so a missing key leaves the field as it
     * was. The casts throw ClassCastException if a key holds another type.
     */
    private void injectExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("playableItem")) {
                video = ((PlaylistEntry) extras_.getSerializable("playableItem"));
            }
            if (extras_.containsKey("section")) {
                section = ((MediaType) extras_.getSerializable("section"));
            }
            if (extras_.containsKey("listType")) {
                type = ((ChartType) extras_.getSerializable("listType"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Reads the new intent's extras into the fields. Keys absent from the new intent leave the
        // old values in place.
        super.setIntent(newIntent);
        injectExtras();
    }

    @Override
    void selectCurrentPlaylist() {
        // Queues the superclass method on the main thread with no delay, so it can be called from
        // any thread. Calling PlayerContentActivity_.super rather than this avoids re-entering
        // this override and queueing forever.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerContentActivity_.super.selectCurrentPlaylist();
            }
        }, 0);
    }

    @Override
    void onPlaylistsLoaded(final Collection<Playlist> playlists) {
        // Same main-thread hand-off as above. The parameter is final so the Runnable can capture
        // it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerContentActivity_.super.onPlaylistsLoaded(playlists);
            }
        }, 0);
    }

    @Override
    void loadQueueItems() {
        // Delayed by 100 ms, so each batch is handed over after the previous one is shown.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerContentActivity_.super.loadQueueItems();
            }
        }, 100);
    }

    @Override
    void showInPlaylist(final boolean inPlaylist) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlayerContentActivity_.super.showInPlaylist(inPlaylist);
            }
        }, 0);
    }

    /**
     * startForResult launches through the support fragment if one is set, else the framework
     * fragment, else the context. An Activity context goes through ActivityCompat with the request
     * code; any other context gets a plain startActivity, which cannot return a result.
     */
    public static class PlayerContentIntentBuilder extends ActivityIntentBuilder<PlayerContentIntentBuilder> {
        private Fragment fragment;

        private android.support.v4.app.Fragment supportFragment;

        public PlayerContentIntentBuilder(Context context) {
            super(context, PlayerContentActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent,
                                requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * The key must stay in step with the one read in injectExtras.
         */
        public PlayerContentIntentBuilder setPlayableItem(PlaylistEntry playableItem) {
            return super.extra("playableItem", playableItem);
        }

        /**
         * Extras travel as Serializable and come back through casts in injectExtras, so a type
         * change here needs the matching cast change there.
         */
        public PlayerContentIntentBuilder setSection(MediaType section) {
            return super.extra("section", section);
        }

        public PlayerContentIntentBuilder setListType(ChartType listType) {
            return super.extra("listType", listType);
        }

    }

}
