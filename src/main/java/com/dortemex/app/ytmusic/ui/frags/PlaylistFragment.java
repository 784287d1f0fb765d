/*
 * Shows one playlist's entries in a paged list with pull-to-refresh, and lets the user play an
 * entry, remove one, clear the playlist or delete it. A refresh asks the repository for the first
 * page with a new More cursor and replaces the adapter's items. The adapter then calls load()
 * through the Loader interface, which passes the stored cursor to fetch the next page and append
 * it. Event bus handlers act only on entries whose playlist uid matches this fragment's playlist.
 * The view, adapter and service fields are assigned by a subclass, and setupList must run before
 * onResume, which calls the refresh listener without a null check.
 */
package com.dortemex.app.ytmusic.ui.frags;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.PlayerPlaylistActivity_;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Loader;
import com.dortemex.app.ytmusic.domain.More;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.domain.PlaylistMovie;
import com.dortemex.app.ytmusic.event.RemoveItemEvent;
import com.dortemex.app.ytmusic.event.SelectPlayable;
import com.dortemex.app.ytmusic.event.PlaylistDeletedEvent;
import com.dortemex.app.ytmusic.service.AdManager;
import com.dortemex.app.ytmusic.service.MusicRepository;
import com.dortemex.app.ytmusic.support.EventBusObserver;
import com.dortemex.app.ytmusic.ui.adapter.PagingAdapter;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlaylistFragment extends Fragment implements Loader {

    /**
     * Read by the uid checks in both event handlers and passed to the page, clear and delete
     * calls; it must be set before the first refresh.
     */
    Playlist playlist;

    public Playlist getPlaylist(){
        return playlist;
    }

    SwipeRefreshLayout refreshLayout;

    RecyclerView recyclerView;

    View actions;

    PagingAdapter adapter;

    /**
     * Cursor returned by the last page load; it is null until the first page arrives and after
     * onDestroyView, and load() fetches nothing while it is null.
     */
    private More playlistPage;

    private SwipeRefreshLayout.OnRefreshListener refreshListener;

    /**
     * Records which animation toggleActions played last; it starts false to match the instant
     * fade-out in setupList.
     */
    private boolean actionsVisible = false;

    MusicRepository playlistService;

    AdManager dialogHelper;

    void setupAdapter() {
        adapter.setLoader(this);
        adapter.setImageSize(AppUtils.ImageSize.LARGE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added in onCreate, before the fragment starts, so the observer given this fragment sees
        // every start and stop that follows.
        getLifecycle().addObserver(new EventBusObserver.AtStartStop(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the first page each time the fragment comes back to the foreground.
        refreshListener.onRefresh();
    }

    void setupList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // The same listener serves the swipe gesture, onResume and refreshList, so all three take
        // one path to refreshPlaylist.
        refreshListener = this::refreshPlaylist;

        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.yellow);

        // A zero-length fade-out hides the actions panel at once, matching actionsVisible starting
        // false.
        YoYo.with(Techniques.FadeOut).duration(0).playOn(actions);
    }

    private void refreshPlaylist() {

        // The view fields can already be null when a refresh runs after the view is gone, so each
        // one is checked.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        if (playlistService != null) {
            // A fresh More starts from the first page, and its result replaces the list instead of
            // extending it.
            playlistService.loadPlaylistPage(playlist, new More(), new AsyncCallbacks().setSuccessCallback(
                    (AsyncCallbacks.SuccessCallback<More>) this::onFirstPageLoaded));
        }
    }

    private void onFirstPageLoaded(More more) {
        playlistPage = more;
        if (adapter != null) {
            // setItems replaces the whole list, dropping any pages that load() appended earlier.
            adapter.setItems(more.getContent());
        }

        // On success the spinner is stopped and the list scrolled to the top, even when the
        // adapter is already gone.
        onRefreshComplete(more);
    }

    @Override
    public void load() {
        // No fetch happens before the first page is loaded, after the view is destroyed, or once
        // the last page reported isHasMore false. Example: after a first page with isHasMore true,
        // one call fetches page two with that cursor, and the stored cursor is then replaced by
        // the one that comes back.
        if (playlistService != null && playlistPage != null && playlistPage.isHasMore()) {
            playlistService.loadPlaylistPage(playlist, playlistPage, new AsyncCallbacks().setSuccessCallback(
                    (AsyncCallbacks.SuccessCallback<More>) this::onNextPageLoaded));
        }
    }

    private void onNextPageLoaded(More more) {
        playlistPage = more;
        if (adapter != null) {
            // addItems appends, so pages pile up in the order they arrive.
            adapter.addItems(more.getContent());
        }
    }

    @Subscribe
    public void onEvent(SelectPlayable message) {
        PlaylistEntry selectedEntry = message.getPlayableItem();
        // The entry is cast to PlaylistMovie to reach its playlist, so any selected entry seen
        // here must be of that type.
        Playlist selectedPlaylist = ((PlaylistMovie) selectedEntry).getPlaylist();
        // Uids are unboxed with longValue because == on two Long objects compares references, not
        // values; both uids must be non-null.
        if (playlist.getPlaylistUid().longValue() == selectedPlaylist.getPlaylistUid().longValue()) {
            // Playback starts only after the user accepts the dialog, which is titled with the
            // entry's video title.
            dialogHelper.showMessageDialog(getActivity(), selectedEntry.getVideoTitle(),
                    R.string.label_continue, (dialog, which) -> playPlaylistItem(selectedEntry, selectedPlaylist, dialog, which));
        }
    }

    private void playPlaylistItem(PlaylistEntry selectedEntry, Playlist selectedPlaylist, DialogInterface dialog, int which) {
        // Opens the playlist player with the tapped entry and its playlist; dialog and which are
        // not used.
        PlayerPlaylistActivity_.intentBuilder(getActivity())
                .setPlayableItem(selectedEntry)
                .setPlaylist(selectedPlaylist)
                .start();
    }

    @Subscribe
    public void onEvent(RemoveItemEvent message) {
        PlaylistMovie playlistEntry = (PlaylistMovie) message.getItem();
        Playlist selectedPlaylist = playlistEntry.getPlaylist();
        if (playlist.getPlaylistUid().longValue() == selectedPlaylist.getPlaylistUid().longValue()) {
            // The entry leaves the list only after the repository reports success.
            playlistService.deletePlaylistMovie(playlistEntry, new AsyncCallbacks().setSuccessCallback(
                    (AsyncCallbacks.SuccessCallback<Void>) v -> removePlaylistItem(playlistEntry, v)));
        }
    }

    private void removePlaylistItem(PlaylistMovie playlistEntry, Void v) {
        // The callback can arrive after onDestroyView has nulled the adapter.
        if (adapter != null) {
            adapter.removeItem(playlistEntry);
        }
    }

    void toggleActions() {
        if (actionsVisible) {
            // Hiding uses a short fade-up, while showing uses a longer fade-down with an
            // overshoot.
            YoYo.with(Techniques.FadeOutUp).duration(100).playOn(actions);
            actionsVisible = false;
        } else {
            YoYo.with(Techniques.FadeInDown).interpolate(new OvershootInterpolator()).duration(300).playOn(actions);
            actionsVisible = true;
        }
    }

    void confirmDeletePlaylist() {

        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_warn)
                .setMessage(R.string.message_playlist_deleted)
                .setPositiveButton(R.string.label_confirm, (dialog, which) -> onDeletePlaylistConfirmed(dialog, which))
                .setNegativeButton(R.string.label_cancel, PlaylistFragment::cancelDelete)
                .create();

        // If the activity is finishing, the dialog is built but never shown, and nothing is
        // deleted.
        if (!getActivity().isFinishing()) {
            alert.show();
        }
    }

    /**
     * Empty handler: the alert closes on its own when a button is pressed.
     */
    private static void cancelDelete(DialogInterface dialog, int which) {
    }

    private void deletePlaylist(Void v) {
        // On success the fragment only posts PlaylistDeletedEvent with its playlist and leaves any
        // screen change to that event's subscribers.
        EventBus.getDefault().post(new PlaylistDeletedEvent(playlist));
    }

    private void onDeletePlaylistConfirmed(DialogInterface dialog, int which) {
        // Deletion runs only from the positive button.
        playlistService.deletePlaylist(playlist, new AsyncCallbacks().setSuccessCallback(
                (AsyncCallbacks.SuccessCallback<Void>) this::deletePlaylist));
    }

    void confirmDeleteAll() {

        android.support.v7.app.AlertDialog alert =
                new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setTitle(R.string.label_warn)
                        .setMessage(R.string.message_all_items_deleted)
                        .setPositiveButton(R.string.label_confirm, (dialog, which) -> onDeleteAllConfirmed(dialog, which))
                        .setNegativeButton(R.string.label_cancel, PlaylistFragment::cancelDeleteAll)
                        .create();

        if (!getActivity().isFinishing()) {
            alert.show();
        }
    }

    private static void cancelDeleteAll(DialogInterface dialog, int which) {
    }

    private void onAllDeleted(Void v) {
        // After clearing, a full refresh reloads the first page, which replaces the old items.
        refreshList();
    }

    private void onDeleteAllConfirmed(DialogInterface dialog, int which) {
        playlistService.clearPlaylist(playlist, new AsyncCallbacks().setSuccessCallback(
                (AsyncCallbacks.SuccessCallback<Void>) this::onAllDeleted));
    }

    void refreshList() {
        // refreshListener stays null until setupList has run, and until then the call does
        // nothing.
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    void onRefreshComplete(More more) {
        if (recyclerView != null) {
            // A new first page always shows from the top, even if the user had scrolled down.
            recyclerView.scrollToPosition(0);
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {

        // Dropping the cursor makes load() do nothing until a new first page arrives.
        playlistPage = null;

        if (adapter != null) {
            adapter.clearItems();
            // Detaching the loader stops the adapter from asking this fragment for pages once the
            // view is gone.
            adapter.setLoader(null);
            adapter = null;
        }
        if (recyclerView != null) {
            // Unhooks the adapter from the list before super.onDestroyView, so a subclass can null
            // recyclerView after this returns.
            recyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }
}
