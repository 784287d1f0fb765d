/*
 * Completes a chart section screen. onCreate reads the video image pattern and the section and
 * listType arguments, creates the repository, dialog helper and adapter, and configures the
 * adapter, all before the base onCreate runs. When the view exists it inflates
 * fragment_overview_section, looks up the header and list views, wires the more link and calls
 * setupSectionHeader. updateChart, loadImage and loadFormattedImage are posted to the UI thread
 * with no delay. retryUpdateChart is posted with 100 ms, which paces the wait for the view in
 * updateChart.
 */
package com.dortemex.app.ytmusic.ui.frags;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.ui.adapter.HomeChartAdapter;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SectionFragmentImpl extends SectionFragment implements HasViews, OnViewChangedListener
{

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is made current while init_ registers on it, and the
        // previous one is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The base class inflates nothing, so fragment_overview_section is inflated here without
        // attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_overview_section, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The base onDestroyView still uses imageView, so the references are cleared only after it
        // returns.
        super.onDestroyView();
        contentView_ = null;
        imageView = null;
        recyclerView = null;
        sectionTitleView = null;
        contentTitleView = null;
        contentSubtitleView = null;
        more = null;
    }

    private void init_(Bundle savedInstanceState) {
        // getActivity must be non-null here, which holds because the fragment is attached before
        // onCreate.
        Resources _resources_ = getActivity().getResources();
        this.preferences = new ServicePrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Pattern that loadFormattedImage later fills with a video id.
        this.videoImageUrl = _resources_.getString(R.string.url_video_img_high);
        // Arguments are read before setupAdapter, which passes section and chartType to the adapter.
        // The adapter must also be assigned before that call.
        readSectionArguments();
        this.chartService = YtService.getInstance(getActivity());
        this.dialogHelper = AdManagerInstance.getInstance(getActivity());
        this.adapter = HomeChartAdapter.create(getActivity());
        setupAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment, whose internalFindViewById now searches the
        // new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SectionFragmentBuilder builder() {
        return new SectionFragmentBuilder();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        imageView = hasViews.internalFindViewById(R.id.imageView);
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        sectionTitleView = hasViews.internalFindViewById(R.id.sectionTitleView);
        contentTitleView = hasViews.internalFindViewById(R.id.contentTitleView);
        contentSubtitleView = hasViews.internalFindViewById(R.id.contentSubtitleView);
        more = hasViews.internalFindViewById(R.id.more);
        if (more!= null) {
            more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SectionFragmentImpl.this.openArtistPage();
                }

            }
            );
        }
        // Runs last because it uses recyclerView, sectionTitleView and more, which are found
        // above.
        setupSectionHeader();
    }

    private void readSectionArguments() {
        Bundle args = getArguments();
        if (args!= null) {
            // An absent key leaves section or chartType null.
            if (args.containsKey("section")) {
                this.section = ((MediaType) args.getSerializable("section"));
            }
            if (args.containsKey("listType")) {
                this.chartType = ((ChartType) args.getSerializable("listType"));
            }
        }
    }

    @Override
    void retryUpdateChart(final Chart chart) {
        // The delay is in milliseconds. Example: if the view appears 250 ms after the first check,
        // the checks at about 100 and 200 ms fail and the one near 300 ms fills the view.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                // Calls the base retry, which calls the overriding updateChart, so each attempt is
                // posted again.
                SectionFragmentImpl.super.retryUpdateChart(chart);
            }

        }
        , 100L);
    }

    @Override
    void updateChart(final Chart chart) {
        // Chart callbacks from the repository reach the base body only through the UI thread
        // queue.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SectionFragmentImpl.super.updateChart(chart);
            }

        }
        , 0L);
    }

    @Override
    void loadImage(final ImageView imageView, final String artUri, final int width, final int height) {
        // Even when called from updateChart, which already runs on the UI thread, the image
        // request is posted and starts after updateChart returns.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SectionFragmentImpl.super.loadImage(imageView, artUri, width, height);
            }

        }
        , 0L);
    }

    @Override
    void loadFormattedImage(final ImageView imageView, final String videoId, final String formatUrl, final int width, final int height) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SectionFragmentImpl.super.loadFormattedImage(imageView, videoId, formatUrl, width, height);
            }

        }
        , 0L);
    }

    public static class SectionFragmentBuilder
        extends FragmentBuilder<SectionFragmentBuilder, SectionFragment>
    {


        public SectionFragment build() {
            // Returns the Impl type as a SectionFragment, with the builder's bundle as arguments;
            // readSectionArguments reads section and listType from that bundle.
            SectionFragmentImpl fragment_ = new SectionFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
