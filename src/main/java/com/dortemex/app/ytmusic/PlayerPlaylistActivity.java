/*
 * Plays a playlist's entries while filling the list one page at a time. loadFirstPage requests a
 * fresh More page. load requests the page after the last one received, but only while that page
 * reports more. Each result replaces page, and its items are appended to pageAdapter. initQueue
 * registers this activity as the adapter's loader and hands the current entry and playlist to the
 * database-backed queue, so the fields it reads must be set first.
 */
package com.dortemex.app.ytmusic;

import com.dortemex.app.ytmusic.domain.More;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.service.DatabasePlaybackQueue;
import com.dortemex.app.ytmusic.service.MusicRepository;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.ui.adapter.PagingAdapter;

public class PlayerPlaylistActivity extends PlayerActivity {

    PlaylistEntry playableItem;
    Playlist playlist;

    DatabasePlaybackQueue playlistQueue;
    MusicRepository playlistRepository;
    ServicePrefs settings;

    PagingAdapter pageAdapter;

    /**
     * Null until the first page arrives, so load does nothing before that.
     */
    private More page;

    void loadFirstPage() {
        playlistRepository.loadPlaylistPage(playlist, new More(), new AsyncCallbacks<More>()
        .setSuccessCallback(this::showFirstPage));
    }

    private void showFirstPage(More content) {
        page = content;

        if (pageAdapter != null) {
            pageAdapter.addItems(page.getContent());
        }
    }

    @Override
    public void load() {
        if (playlistRepository != null && page != null && page.isHasMore()) {
            playlistRepository.loadPlaylistPage(playlist, page, new AsyncCallbacks<More>()
            .setSuccessCallback(this::appendPage));
        }
    }

    private void appendPage(More content) {
        page = content;

        if (pageAdapter != null) {
            pageAdapter.addItems(page.getContent());
        }
    }

    void initQueue() {
        settings.getEnabledPlayer().put(1);
        pageAdapter.setLoader(this);
        pageAdapter.setImageSize(AppUtils.ImageSize.MEDIUM);
        setVideoListAdapter(pageAdapter);
        playlistQueue.setCurrentVideo(playableItem);
        playlistQueue.setPlaylist(playlist);
        setPlaybackQueue(playlistQueue);
    }

}
