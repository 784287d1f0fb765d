/*
 * Completes the playlist screen. In onCreate it reads the playlist argument and creates the
 * repository, dialog helper and adapter, all before the base class's onCreate runs. Once the view
 * is created it inflates fragment_playlist, looks up the views, wires the four buttons and then
 * calls setupList. refreshList and onRefreshComplete are routed through UiThreadExecutor. The
 * builder stores the playlist in the fragment's arguments under the same key that
 * readPlaylistArgument reads.
 */
package com.dortemex.app.ytmusic.ui.frags;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.More;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.ui.adapter.PagingChartAdapter;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlaylistFragmentImpl
    extends PlaylistFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one, so registerOnViewChangedListener in
        // init_ registers on it; the previous notifier is restored after onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the fields are set before the base adds its
        // lifecycle observer.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // contentView_ is null before onCreateView and after onDestroyView, so lookups return null
        // then and the click wiring below skips those views.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class does not override onCreateView, so it returns null and the layout is
        // inflated here without attaching; the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_playlist, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Base cleanup runs first while recyclerView is still set, and the view references are
        // nulled only afterwards.
        super.onDestroyView();
        contentView_ = null;
        refreshLayout = null;
        recyclerView = null;
        actions = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readPlaylistArgument();
        this.playlistService = YtService.getInstance(getActivity());
        this.dialogHelper = AdManagerInstance.getInstance(getActivity());
        // The adapter must exist before setupAdapter gives it the loader and the image size.
        this.adapter = PagingChartAdapter.create(getActivity());
        setupAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment once the view exists, after onCreateView and before
        // the refresh in onResume.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PlaylistFragmentBuilder builder() {
        return new PlaylistFragmentBuilder();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        refreshLayout = hasViews.internalFindViewById(R.id.refreshLayout);
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        actions = hasViews.internalFindViewById(R.id.actions);
        View view_actionMenu = hasViews.internalFindViewById(R.id.actionMenu);
        View view_delete = hasViews.internalFindViewById(R.id.delete);
        View view_deleteAll = hasViews.internalFindViewById(R.id.deleteAll);
        View view_refresh = hasViews.internalFindViewById(R.id.refresh);
        if (view_actionMenu!= null) {
            view_actionMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    PlaylistFragmentImpl.this.toggleActions();
                }

            }
            );
        }
        if (view_delete!= null) {
            view_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    PlaylistFragmentImpl.this.confirmDeletePlaylist();
                }

            }
            );
        }
        if (view_deleteAll!= null) {
            view_deleteAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    PlaylistFragmentImpl.this.confirmDeleteAll();
                }

            }
            );
        }
        if (view_refresh != null) {
            view_refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    PlaylistFragmentImpl.this.refreshList();
                }

            }
            );
        }
        // Runs last because it uses refreshLayout, recyclerView and actions; the layout must
        // contain all three.
        setupList();
    }

    private void readPlaylistArgument() {
        Bundle args = getArguments();
        if (args!= null) {
            // Without this key, playlist stays null.
            if (args.containsKey("playlist")) {
                this.playlist = ((Playlist) args.getSerializable("playlist"));
            }
        }
    }

    @Override
    void refreshList() {
        // refreshList and onRefreshComplete run their base body through runTask with no delay.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                // Calls the base body rather than this override, so the task does not post itself
                // again.
                PlaylistFragmentImpl.super.refreshList();
            }

        }
        , 0L);
    }

    @Override
    void onRefreshComplete(final More more) {
        // more is final so the posted task can capture it; the scroll and the spinner change then
        // happen on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                PlaylistFragmentImpl.super.onRefreshComplete(more);
            }

        }
        , 0L);
    }

    public static class PlaylistFragmentBuilder
        extends FragmentBuilder<PlaylistFragmentBuilder, PlaylistFragment>
    {


        public PlaylistFragment build() {
            // Always builds the Impl subclass, returned as the base type; setArguments attaches
            // the bundle filled by the setters.
            PlaylistFragmentImpl fragment_ = new PlaylistFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }

        public PlaylistFragmentBuilder setPlaylist(Playlist playlist) {
            // Playlist is stored serialized under the key that readPlaylistArgument reads back in
            // onCreate.
            args.putSerializable("playlist", playlist);
            return this;
        }

    }

}
