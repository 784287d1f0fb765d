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
import com.dortemex.app.ytmusic.service.AdManagerInstance_;
import com.dortemex.app.ytmusic.service.YtService_;
import com.dortemex.app.ytmusic.ui.adapter.PagingChartAdapter_;

/**
 * Concrete fragment to instantiate. It injects the services and adapter, binds views and click
 * handlers, and reads the "playlist" argument.
 */
public final class PlaylistFragmentImpl
    extends PlaylistFragment
    implements org.androidannotations.api.c.a_2, org.androidannotations.api.c.b_2
{

    private View contentView_;

    private final org.androidannotations.api.c.c onViewChangedNotifier_ = new org.androidannotations.api.c.c();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onViewChangedNotifier_ is current only while init_ and super.onCreate run. The previous
        // notifier is restored afterwards.
        org.androidannotations.api.c.c previousNotifier = org.androidannotations.api.c.c.a(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.c.c.a(previousNotifier);
    }

    @Override
    public <T extends View> T c(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_playlist, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Fields are cleared after super.onDestroyView, which still detaches the adapter from
        // recyclerView.
        super.onDestroyView();
        contentView_ = null;
        refreshLayout = null;
        recyclerView = null;
        actions = null;
    }

    private void init_(Bundle savedInstanceState) {
        org.androidannotations.api.c.c.a((org.androidannotations.api.c.b_2) this);
        // The playlist is read before anything loads. The adapter must be assigned before
        // setupAdapter makes this fragment its loader.
        readPlaylistArgument();
        this.playlistService = YtService_.getInstance_(getActivity());
        this.dialogHelper = AdManagerInstance_.getInstance_(getActivity());
        this.adapter = PagingChartAdapter_.getInstance_(getActivity());
        setupAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, so refreshListener exists before the first onResume calls it.
        onViewChangedNotifier_.a((org.androidannotations.api.c.a_2) this);
    }

    public static PlaylistFragmentBuilder builder() {
        return new PlaylistFragmentBuilder();
    }

    @Override
    public void a(org.androidannotations.api.c.a_2 hasViews) {
        refreshLayout = ((SwipeRefreshLayout) hasViews.c(R.id.refreshLayout));
        recyclerView = ((RecyclerView) hasViews.c(R.id.recyclerView));
        actions = hasViews.c(R.id.actions);
        // Each control is optional; a layout without one of these ids gets no handler for it.
        View view_actionMenu = hasViews.c(R.id.actionMenu);
        View view_delete = hasViews.c(R.id.delete);
        View view_deleteAll = hasViews.c(R.id.deleteAll);
        View view_refresh = hasViews.c(R.id.refresh);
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
        // Runs last because it needs refreshLayout, recyclerView and actions bound above.
        setupList();
    }

    private void readPlaylistArgument() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey("playlist")) {
                this.playlist = ((Playlist) args.getSerializable("playlist"));
            }
        }
    }

    @Override
    void refreshList() {
        // refreshList and onRefreshComplete run their base body through b_2.a with no delay.
        org.androidannotations.api.b_2.a("", new Runnable() {

            @Override
            public void run() {
                PlaylistFragmentImpl.super.refreshList();
            }

        }
        , 0L);
    }

    @Override
    void onRefreshComplete(final More more) {
        org.androidannotations.api.b_2.a("", new Runnable() {

            @Override
            public void run() {
                PlaylistFragmentImpl.super.onRefreshComplete(more);
            }

        }
        , 0L);
    }

    public static class PlaylistFragmentBuilder
        extends org.androidannotations.api.a.c<PlaylistFragmentBuilder, PlaylistFragment>
    {


        public PlaylistFragment a() {
            PlaylistFragmentImpl fragment_ = new PlaylistFragmentImpl();
            // Arguments are attached right after construction, before the fragment is added
            // anywhere.
            fragment_.setArguments(a);
            return fragment_;
        }

        public PlaylistFragmentBuilder setPlaylist(Playlist playlist) {
            // Uses the same "playlist" key that readPlaylistArgument reads, and the value must be
            // Serializable.
            a.putSerializable("playlist", playlist);
            return this;
        }

    }

}
