package com.dortemex.app.ytmusic.ui.frags;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.service.AdManagerInstance_;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.service.YtService_;
import com.dortemex.app.ytmusic.ui.adapter.HomeChartAdapter_;

/**
 * Concrete fragment to instantiate. It injects services, binds views and reads the "section" and
 * "listType" arguments that SectionFragment relies on.
 */
public final class SectionFragmentImpl extends SectionFragment implements org.androidannotations.api.c.a_2, org.androidannotations.api.c.b_2
{

    private View contentView_;

    private final org.androidannotations.api.c.c onViewChangedNotifier_ = new org.androidannotations.api.c.c();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onViewChangedNotifier_ is the current notifier only while init_ and super.onCreate run.
        // The previous notifier is put back afterwards.
        org.androidannotations.api.c.c previousNotifier = org.androidannotations.api.c.c.a(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.c.c.a(previousNotifier);
    }

    @Override
    public <T extends View> T c(int id) {
        // Returns null before onCreateView and after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The view is inflated without attaching it, and the returned view is what the
            // fragment shows.
            contentView_ = inflater.inflate(R.layout.fragment_overview_section, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Fields are cleared only after super.onDestroyView, which still uses imageView to drop
        // its pending image.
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
        // getActivity() must be non-null here, so this runs only from onCreate.
        Resources _resources_ = getActivity().getResources();
        this.chartCache = new ServicePrefs(getActivity());
        org.androidannotations.api.c.c.a((org.androidannotations.api.c.b_2) this);
        this.videoImageUrl = _resources_.getString(R.string.url_video_img_high);
        // Arguments are read before loadItems, which passes section and chartType to the adapter.
        // The adapter must also be assigned before that call.
        readSectionArguments();
        this.chartService = YtService_.getInstance_(getActivity());
        this.dialogHelper = AdManagerInstance_.getInstance_(getActivity());
        this.adapter = HomeChartAdapter_.getInstance_(getActivity());
        loadItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View binding and setupSectionHeader happen here, after onCreateView has stored
        // contentView_.
        onViewChangedNotifier_.a((org.androidannotations.api.c.a_2) this);
    }

    public static SectionFragmentBuilder builder() {
        return new SectionFragmentBuilder();
    }

    @Override
    public void a(org.androidannotations.api.c.a_2 hasViews) {
        // Each lookup returns null if the layout lacks the id; only "more" is checked before use.
        imageView = ((ImageView) hasViews.c(R.id.imageView));
        recyclerView = ((RecyclerView) hasViews.c(R.id.recyclerView));
        sectionTitleView = ((TextView) hasViews.c(R.id.sectionTitleView));
        contentTitleView = ((TextView) hasViews.c(R.id.contentTitleView));
        contentSubtitleView = ((TextView) hasViews.c(R.id.contentSubtitleView));
        more = ((TextView) hasViews.c(R.id.more));
        if (more!= null) {
            more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SectionFragmentImpl.this.openArtistPage();
                }

            }
            );
        }
        // Runs after the views are bound. It also needs the adapter, section and chartType from
        // onCreate.
        setupSectionHeader();
    }

    private void readSectionArguments() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey("section")) {
                this.section = ((MediaType) args.getSerializable("section"));
            }
            if (args.containsKey("listType")) {
                this.chartType = ((ChartType) args.getSerializable("listType"));
            }
        }
    }

    @Override
    void onChartLoaded(final Chart chart) {
        // A chart that arrives before the view exists passes through here and waits 100 before
        // updateChart tries again. The overrides below use no delay.
        org.androidannotations.api.b_2.a("", new Runnable() {

            @Override
            public void run() {
                SectionFragmentImpl.super.onChartLoaded(chart);
            }

        }
        , 100L);
    }

    @Override
    void updateChart(final Chart chart) {
        org.androidannotations.api.b_2.a("", new Runnable() {

            @Override
            public void run() {
                SectionFragmentImpl.super.updateChart(chart);
            }

        }
        , 0L);
    }

    @Override
    void loadImage(final ImageView imageView, final String artUri, final int width, final int height) {
        org.androidannotations.api.b_2.a("", new Runnable() {

            @Override
            public void run() {
                SectionFragmentImpl.super.loadImage(imageView, artUri, width, height);
            }

        }
        , 0L);
    }

    @Override
    void loadFormattedImage(final ImageView imageView, final String videoId, final String formatUrl, final int width, final int height) {
        org.androidannotations.api.b_2.a("", new Runnable() {

            @Override
            public void run() {
                SectionFragmentImpl.super.loadFormattedImage(imageView, videoId, formatUrl, width, height);
            }

        }
        , 0L);
    }

    public static class SectionFragmentBuilder
        extends org.androidannotations.api.a.c<SectionFragmentBuilder, SectionFragment>
    {


        public SectionFragment a() {
            SectionFragmentImpl fragment_ = new SectionFragmentImpl();
            // Arguments are attached right after construction, before the fragment is added
            // anywhere.
            fragment_.setArguments(a);
            return fragment_;
        }

    }

}
