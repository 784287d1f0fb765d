/*
 * Subclass of PlaylistActivity that assigns the repository and ad loader, sets the layout itself,
 * and moves several superclass methods onto the main thread. onCreate registers the view listener,
 * assigns the services, runs the superclass's onCreate, then calls setContentView, which fires
 * onViewChanged. There the toolbar, pager, tab strip and ad banner are looked up, the add button
 * is set to open the create dialog, and setupViews runs last. PlaylistIntentBuilder defines no
 * extra setters.
 */
package com.dortemex.app.ytmusic;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.event.PlaylistDeletedEvent;
import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.YtService;

import java.util.Collection;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.greenrobot.eventbus.Subscribe;

public final class PlaylistActivity_ extends PlaylistActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While viewInjector is current, the registration in initServices goes to it.
        final OnViewChangedNotifier previousViewInjector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewInjector);
        // Called after the previous notifier is restored. This still works because this activity
        // is already registered with viewInjector. The override below notifies it, so
        // onViewChanged and setupViews run here, after the services are assigned.
        setContentView(R.layout.activity_playlist);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void initServices(Bundle savedInstanceState) {
        // Registers this activity with the notifier made current in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        playlistRepository = YtService.getInstance(this);
        adLoader = AdManagerInstance.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static PlaylistIntentBuilder intentBuilder(Context context) {
        return new PlaylistIntentBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is null if activity_playlist lacks that id. setupViews and showPlaylists use
        // all four.
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        viewPager = hasViews.internalFindViewById(R.id.mainViewPager);
        tabLayout = hasViews.internalFindViewById(R.id.tabLayout);
        adView = hasViews.internalFindViewById(R.id.adBanner);
        {
            View view = hasViews.internalFindViewById(R.id.addScrap);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PlaylistActivity_.this.showCreatePlaylistDialog();
                    }
                });
            }
        }
        // Runs last because it needs the view fields just looked up.
        setupViews();
    }

    /**
     * Queues the superclass method on the main thread, so the fetch result can be handed over from
     * any thread. Calling .super avoids re-entering this override.
     */
    @Override
    void showPlaylists(final Collection<Playlist> playlists) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaylistActivity_.super.showPlaylists(playlists);
            }
        }, 0);
    }

    /**
     * Same hand-off for the playlist returned by createPlaylist.
     */
    @Override
    void addPlaylistTab(final Playlist playlist) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaylistActivity_.super.addPlaylistTab(playlist);
            }
        }, 0);
    }

    /**
     * Bus events are handed to the superclass handler on the main thread, so the pager is only
     * changed there.
     */
    @Override
    @Subscribe
    public void onEvent(final PlaylistDeletedEvent event) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PlaylistActivity_.super.onEvent(event);
            }
        }, 0);
    }

    /**
     * startForResult tries the support fragment, then the framework fragment, then an Activity
     * context via ActivityCompat, and otherwise does a plain startActivity.
     */
    public static class PlaylistIntentBuilder extends ActivityIntentBuilder<PlaylistIntentBuilder> {
        private Fragment fragment;

        private android.support.v4.app.Fragment supportFragment;

        public PlaylistIntentBuilder(Context context) {
            super(context, PlaylistActivity_.class);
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

    }

}
