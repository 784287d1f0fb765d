/*
 * Builds a list-backed playback queue from the repository's current chart and shows a playlist
 * spinner. A container's background shows whether the current video belongs to the selected
 * playlist. initQueue must run before the base class binds its views, since it supplies the queue
 * and the list adapter; it finishes the activity when the chart has no entries. initViews then
 * fills the spinner asynchronously and hands the entries to the adapter. Each time the current
 * video changes, the playlist holding it is looked up and selected, and the membership check runs
 * again.
 */
package com.dortemex.app.ytmusic;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.Movie;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.domain.PlaylistMovie;
import com.dortemex.app.ytmusic.service.ListPlaybackQueue;
import com.dortemex.app.ytmusic.service.MusicRepository;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.ui.adapter.ChartAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlayerContentActivity extends PlayerActivity {

    View container;
    Spinner playlistSpinner;
    ServicePrefs settings;
    MusicRepository playlistRepository;
    ListPlaybackQueue nowPlaying;
    ChartAdapter queueAdapter;

    /**
     * Number of entries already handed to queueAdapter, and the index the next batch starts from.
     */
    private int loadedCount = 0;
    private ArrayAdapter<Playlist> playlistAdapter;

    PlaylistEntry video;
    MediaType section;
    ChartType type;

    private List<Playlist> playlists;
    private List<PlaylistEntry> videos;
    private Chart chart;

    /**
     * Playlist used by the membership check and the toggle. It is set by spinner selection or by
     * the playlist lookup for the current video.
     */
    private Playlist selectedPlaylist;

    void initQueue() {
        settings.getEnabledPlayer().put(0);

        chart = playlistRepository.getChart();
        if (chart == null || chart.getContents() == null || chart.getContents().isEmpty()) {
            finish();
            return;
        }

        videos = new ArrayList<>(chart.getContents());
        // When no video is preset, the queue starts at the first chart entry.
        if (video == null && !videos.isEmpty()) {
            video = videos.get(0);
        }

        // prepare PlaybackQueue
        nowPlaying.setCurrentVideo(video);
        nowPlaying.setQueue(videos);
        nowPlaying.setActivity(this);
        setPlaybackQueue(nowPlaying);

        // prepare ListAdapter
        queueAdapter.setConfig(section, type, AppUtils.ImageSize.MEDIUM);
        setVideoListAdapter(queueAdapter);
    }

    void initViews() {
        container.setVisibility(View.VISIBLE);
        setupPlaylistSpinner();
        loadQueueItems();
    }

    void setupPlaylistSpinner() {
        playlistAdapter = new ArrayAdapter<>(this, R.layout.spinner_playlist, new ArrayList<>());
        playlistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playlistSpinner.setAdapter(playlistAdapter);
        playlistSpinner.setOnItemSelectedListener(itemSelectedListener);

        playlistRepository.fetchPlaylists(new AsyncCallbacks<Collection<Playlist>>()
                .setSuccessCallback(this::onPlaylistsLoaded));
    }

    void onPlaylistsLoaded(Collection<Playlist> p) {
        // Each load replaces the spinner contents rather than appending. A playlist the current
        // video was found in before this load is selected now.
        playlists = new ArrayList<>(p);
        playlistAdapter.clear();
        playlistAdapter.addAll(playlists);
        playlistAdapter.notifyDataSetChanged();
        selectCurrentPlaylist();
    }

    // hands the queue to the list adapter in batches of 20
    void loadQueueItems() {
        // Each pass hands over up to 20 entries and then recurses until all are added or the
        // screen is going away, or closed at once for want of a chart. Example: 45 entries give
        // batches of 20, 20 and 5.
        if (videos == null || loadedCount >= videos.size() || isFinishing() || isDestroyed()) {
            return;
        }

        List<PlaylistEntry> batch = new ArrayList<>();
        // The loop always runs 20 times. The inner check makes the final batch shorter once the
        // entries run out.
        for (int i = 0; i < 20; ++i) {
            if (loadedCount < videos.size()) {
                batch.add(videos.get(loadedCount++));
            }
        }
        queueAdapter.addItems(batch);
        loadQueueItems();
    }

    @Override
    protected void setCurrentVideo(PlaylistEntry md) {
        super.setCurrentVideo(md);
        video = md;
        // md is non-null here, because the base class calls this only after its own null check.
        String videoId = md.getVideoId();

        playlistRepository.fetchMovieByVideoId(videoId,
                new AsyncCallbacks<Movie>().setSuccessCallback(this::onPlaylistMovies));
    }

    private void onPlaylistMovies(Movie m) {
        // With no movie found, the repository's current playlist is used. Otherwise the playlist
        // of the first playlist-movie link is used, and null if the movie has no links.
        Playlist p = null;
        if (m == null) {
            p = playlistRepository.getCurrentPlaylist();
        }
        else {
            Collection<PlaylistMovie> pms = m.getPlaylistMovies();
            if (pms != null && !pms.isEmpty()) {
                p = pms.iterator().next().getPlaylist();
            }
        }
        selectedPlaylist = p;
        selectCurrentPlaylist();
    }

    void selectCurrentPlaylist() {
        int pos = indexOfPlaylist(selectedPlaylist);
        if (pos > -1) {
            // setSelection on the position already selected does not fire the item-selected
            // listener, so the membership check is run directly.
            if (pos == playlistSpinner.getSelectedItemPosition()) {
                refreshPlaylistState();
            }
            else {
                // Selecting a different position fires itemSelectedListener, which sets
                // selectedPlaylist and refreshes the check.
                playlistSpinner.setSelection(pos);
            }
        }
    }

    private int indexOfPlaylist(Playlist pl) {
        if (pl != null && playlists != null && !playlists.isEmpty()) {
            for (int i = 0; i < playlists.size(); ++i) {
                // Playlists are matched by uid value, not by identity, since the spinner list and
                // the looked-up playlist come from separate fetches.
                if (pl.getPlaylistUid().longValue() == playlists.get(i).getPlaylistUid().longValue()) {
                    return i;
                }
            }
        }
        return -1;
    }

    void toggleMovieInPlaylist() {
        if (!ready) {
            notifyPlayerNotReady();
            return;
        }
        String videoId = video.getVideoId();
        String title = video.getVideoTitle();
        // After the repository toggles the movie in selectedPlaylist, membership is fetched again
        // to update the container background.
        playlistRepository.toggleMovie(selectedPlaylist, new Movie(title, videoId), new AsyncCallbacks<Void>().setSuccessCallback(this::onMovieToggled));
    }

    private void onMovieToggled(Void r) {
        refreshPlaylistState();
    }

    private void refreshPlaylistState() {
        if (video != null) {
            String videoId = video.getVideoId();
            playlistRepository.fetchPlaylistOfVideo(selectedPlaylist, videoId, new AsyncCallbacks<Playlist>().setSuccessCallback(this::onPlaylistFetched));
        }
    }

    private void onPlaylistFetched(Playlist p) {
        // A non-null result from fetchPlaylistOfVideo means the video is in the selected playlist.
        showInPlaylist(p != null);
    }

    void showInPlaylist(boolean inPlaylist) {
        if (container != null) {
            container.setBackgroundResource(inPlaylist
                    ? R.drawable.bg_box_primary
                    : R.drawable.bg_box_grey);
        }
    }

    @Override
    public void load() {
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            selectedPlaylist = (Playlist) parent.getItemAtPosition(pos);
            refreshPlaylistState();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
}
