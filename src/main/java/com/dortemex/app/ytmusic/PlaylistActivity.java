/*
 * Shows the user's playlists as tabs of a ViewPager, one PlaylistFragment per playlist, with a
 * banner ad. setupViews needs the view and service fields already set; it configures the toolbar,
 * requests the playlists and loads the ad. showPlaylists then builds PlaylistPagerAdapter from the
 * result. Creating a playlist through the dialog appends a tab on success, and a
 * PlaylistDeletedEvent removes the matching tab. onDestroy empties the adapter and drops it.
 */
package com.dortemex.app.ytmusic;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.event.PlaylistDeletedEvent;
import com.dortemex.app.ytmusic.service.AdManager;
import com.dortemex.app.ytmusic.service.MusicRepository;
import com.dortemex.app.ytmusic.support.EventBusObserver;
import com.dortemex.app.ytmusic.support.FontScaleObserver;
import com.dortemex.app.ytmusic.ui.frags.PlaylistFragment;
import com.dortemex.app.ytmusic.ui.frags.PlaylistFragmentImpl;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PlaylistActivity extends AppCompatActivity {

    /**
     * These service and view fields are not set in this class; they must be assigned before
     * setupViews runs.
     */
    AdManager adLoader;
    MusicRepository playlistRepository;

    Toolbar toolbar;
    ViewPager viewPager;
    TabLayout tabLayout;
    AdView adView;

    /**
     * Null until the playlist fetch succeeds, and again after onDestroy. addPlaylistTab checks for
     * that.
     */
    private PlaylistPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getLifecycle().addObserver(new FontScaleObserver.AtCreate(this));
        this.getLifecycle().addObserver(new EventBusObserver.AtCreateDestroy(this));
    }

    void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.nav_title_playlist);

        // Only a success callback is set, so if the fetch fails, no adapter is created and no tabs
        // appear.
        playlistRepository.fetchPlaylists(new AsyncCallbacks<Collection<Playlist>>()
                .setSuccessCallback(this::showPlaylists));

        adLoader.loadAd(adView);
    }

    void showPlaylists(Collection<Playlist> playlists) {
        // Pages and titles are built in step, so index i of each list belongs to the same
        // playlist. The adapter keeps these very lists and later adds to and removes from them.
        List<PlaylistFragment> frags = new ArrayList<>();
        List<String> title = new ArrayList<>();

        for (Playlist playlist : playlists) {
            frags.add(PlaylistFragmentImpl.builder().setPlaylist(playlist).build());
            title.add(playlist.getTitle());
        }

        pagerAdapter = new PlaylistPagerAdapter(getSupportFragmentManager(), frags, title);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The new page is appended last, so count - 1 selects it. A playlist created before the list
     * has loaded gets no tab here; it is stored, and shows when the list loads.
     */
    void addPlaylistTab(Playlist playlist) {
        if (pagerAdapter == null) {
            return;
        }
        pagerAdapter.addPage(PlaylistFragmentImpl.builder().setPlaylist(playlist).build(),
                playlist.getTitle());
        viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    void showCreatePlaylistDialog() {
        // The button's lambda captures this field and reads its text when the button is pressed.
        EditText text = new EditText(this);
        text.setHint(R.string.label_playlist_title);

        AlertDialog d = new AlertDialog.Builder(this)
                .setView(text)
                .setTitle(" ")
                .setPositiveButton(R.string.label_create, (dialog, which) -> createPlaylist(text, dialog, which))
                .create();

        // Skips showing the dialog when the activity is finishing, since its window may already be
        // going away.
        if (!isFinishing()) {
            d.show();
        }
    }

    private void createPlaylist(EditText text, DialogInterface dialog, int which) {
        // Surrounding spaces are trimmed, e.g. "  Road trip " becomes "Road trip". An empty or
        // all-space entry falls back to the untitled label. The dialog and which arguments are not
        // used.
        String title = text.getText().toString().trim();
        title = title.isEmpty() ? getString(R.string.label_playlist_no_title) : title;

        playlistRepository.createPlaylist(title, new AsyncCallbacks<Playlist>()
                .setSuccessCallback(this::addPlaylistTab));
    }

    /**
     * Removes the tab whose playlist has the same uid as the deleted one. Nothing changes when no
     * tab matches.
     */
    @Subscribe
    public void onEvent(PlaylistDeletedEvent event) {
        pagerAdapter.removePlaylist(event.getPlaylist());
    }

    @Override
    public void onDestroy() {
        // Empties the page and title lists and drops the adapter, so a playlist created after this
        // point is not added as a tab.
        if (pagerAdapter != null) {
            pagerAdapter.clearPages();
            pagerAdapter = null;
        }

        super.onDestroy();
    }

    /**
     * Holds page fragments and tab titles in two parallel lists indexed the same way. Every change
     * calls notifyDataSetChanged.
     */
    private class PlaylistPagerAdapter extends FragmentStatePagerAdapter {

        private List<PlaylistFragment> pages;
        private List<String> titles;

        public PlaylistPagerAdapter(FragmentManager fm, List<PlaylistFragment> items, List<String> titles) {
            super(fm);

            pages = items;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addPage(PlaylistFragment frag, String title) {
            pages.add(frag);
            titles.add(title);
            notifyDataSetChanged();
        }

        /**
         * Returns the removed index, or -1 when the playlist is absent. Only the first match is
         * removed.
         */
        public int removePlaylist(Playlist playlist) {
            int index = indexOfPlaylist(playlist);

            if (index > -1) {
                pages.remove(index);
                titles.remove(index);
                notifyDataSetChanged();
            }

            return index;
        }

        private int indexOfPlaylist(Playlist playlist) {
            for (int i = 0; i < pages.size(); ++i) {
                // Compares unboxed long values, since == on two Long objects would compare
                // references. A null uid on either side throws.
                if (pages.get(i).getPlaylist().getPlaylistUid().longValue()
                        == playlist.getPlaylistUid().longValue()) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * The null checks make this a no-op on lists that were never supplied.
         */
        private void clearPages() {
            if (pages != null) {
                pages.clear();
            }

            if (titles != null) {
                titles.clear();
            }
        }

        // Forces the pager to rebuild all pages after a change
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
