/*
 * Subclass of PlayerPlaylistActivity that assigns its services and intent extras, runs initQueue,
 * and starts the first page load once a layout is set. onCreate swaps in this activity's notifier,
 * does all of that before the superclass's onCreate, then restores the previous notifier. Any
 * later setContentView call fires onViewChanged and so loadFirstPage. PlayerPlaylistIntentBuilder
 * puts the playable item and playlist under the keys that injectExtras reads.
 */
package com.dortemex.app.ytmusic;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.service.DatabasePlaybackQueueInstance;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.ui.adapter.PagingChartAdapter;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayerPlaylistActivity_ extends PlayerPlaylistActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes viewInjector the current notifier, so the registration in initServices goes to it.
        // The previous notifier is put back after the superclass's onCreate.
        final OnViewChangedNotifier previousViewInjector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewInjector);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void initServices(Bundle savedInstanceState) {
        // Services are assigned before injectExtras and initQueue, since initQueue uses settings,
        // pageAdapter and playlistQueue.
        settings = new ServicePrefs(this);
        playlistRepository = YtService.getInstance(this);
        playlistQueue = DatabasePlaybackQueueInstance.getInstance(this);
        pageAdapter = PagingChartAdapter.create(this);
        // Must run before initQueue, which hands playableItem and playlist to the queue.
        injectExtras();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        initQueue();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView override notifies after the layout is in place, so onViewChanged,
        // and with it loadFirstPage, runs once per layout set.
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

    public static PlayerPlaylistIntentBuilder intentBuilder(Context context) {
        return new PlayerPlaylistIntentBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // No view fields are looked up here; loadFirstPage starts the first page load.
        loadFirstPage();
    }

    /**
     * Reads each extra only if its key is present. On first creation, a missing extra leaves the
     * field null, and initQueue passes that null on.
     */
    private void injectExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("playableItem")) {
                playableItem = ((PlaylistEntry) extras_.getSerializable("playableItem"));
            }
            if (extras_.containsKey("playlist")) {
                playlist = ((Playlist) extras_.getSerializable("playlist"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Refreshes playableItem and playlist from the new intent but does not rerun initQueue, so
        // the queue is not handed the new values here.
        super.setIntent(newIntent);
        injectExtras();
    }

    /**
     * startForResult tries the support fragment, then the framework fragment, then an Activity
     * context via ActivityCompat, and otherwise does a plain startActivity.
     */
    public static class PlayerPlaylistIntentBuilder extends ActivityIntentBuilder<PlayerPlaylistIntentBuilder> {
        private Fragment fragment;

        private android.support.v4.app.Fragment supportFragment;

        public PlayerPlaylistIntentBuilder(Context context) {
            super(context, PlayerPlaylistActivity_.class);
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
         * Keys must match those read in injectExtras.
         */
        public PlayerPlaylistIntentBuilder setPlayableItem(PlaylistEntry playableItem) {
            return super.extra("playableItem", playableItem);
        }

        public PlayerPlaylistIntentBuilder setPlaylist(Playlist playlist) {
            return super.extra("playlist", playlist);
        }

    }

}
