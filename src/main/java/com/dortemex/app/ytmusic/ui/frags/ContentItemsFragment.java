/*
 * Concrete chart-list fragment. onCreate installs this fragment's notifier and, before
 * super.onCreate, registers for view notification, reads the section and listType arguments, and
 * gets the repository, ad manager and HomeChartAdapter. It then queues the chart's items through
 * loadContent. onViewCreated triggers onViewChanged, which finds the RecyclerView and calls
 * setupRecycler. appendBatch is moved to the main thread after 100 ms, so the base class's
 * self-call becomes a chain of delayed batches.
 */
package com.dortemex.app.ytmusic.ui.frags;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.ui.adapter.HomeChartAdapter;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("unused")
public final class ContentItemsFragment
    extends ContentListFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
        // Arguments, services and the adapter are ready before the base onCreate runs, so
        // loadContent has its section, listType, adapter and repository when it is called.
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups outside the view's
        // lifetime find nothing.
        return rootView == null? null: rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Used when the superclass supplies no view; attachToRoot is false because the
            // fragment manager adds the returned view to the container itself.
            rootView = inflater.inflate(R.layout.fragment_content_items, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Drops the destroyed hierarchy so a fragment kept on the back stack holds no stale views;
        // onViewChanged assigns it again when a new view is created.
        this.recyclerView = null;
    }

    private void initServices(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.readArguments();
        this.contentService = YtService.getInstance(getActivity());
        this.adManager = AdManagerInstance.getInstance(getActivity());
        this.adapter = HomeChartAdapter.create(getActivity());
        this.loadContent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewNotifier.notifyViewChanged(this);
    }

    public static ContentItemsFragmentBuilder newBuilder() {
        return new ContentItemsFragmentBuilder();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        {
            setupRecycler();
        }
    }

    private void readArguments() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // A missing key leaves the field unchanged, so section or listType stays null if the
            // builder did not set it.
            if (args_.containsKey("section")) {
                section = (MediaType) args_.getSerializable("section");
            }
            if (args_.containsKey("listType")) {
                listType = (ChartType) args_.getSerializable("listType");
            }
        }
    }

    @Override
    void appendBatch() {
        // Each run adds up to 20 items and then calls appendBatch, which comes back here. For
        // example, 45 items give batches of 20, 20 and 5 about 100, 200 and 300 ms after setup,
        // and the call at about 400 ms stops at the guard.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ContentItemsFragment.super.appendBatch();
            }
        }, 100);
    }

    public static class ContentItemsFragmentBuilder
        extends FragmentBuilder<ContentItemsFragmentBuilder, ContentListFragment> {

        /**
         * Arguments set through the builder's arg calls go into this bundle, and readArguments
         * reads them in onCreate.
         */
        public ContentListFragment build() {
            ContentItemsFragment fragment_ = new ContentItemsFragment();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
