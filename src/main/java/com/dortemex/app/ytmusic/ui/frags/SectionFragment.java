/*
 * Runs one chart section. A ChartsRefreshedEvent makes the repository fetch this section's chart.
 * updateChart then waits for the view, hides it when the chart is null, keeps the chart in
 * chartResult and fills the header and list. A SelectPlayable for the same section and chart type
 * opens a confirmation dialog. For artists, it refreshes the artist, fetches that artist's top
 * tracks and opens the player with them; other items open the player on chartResult. The player
 * and artist screens are given the chart through chartService.setChart, not through the intent,
 * and images load through a Glide request manager bound to this fragment's lifecycle.
 */
package com.dortemex.app.ytmusic.ui.frags;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.ArtistsActivity_;
import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.PlayerContentActivity_;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.Hero;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.event.ChartsRefreshedEvent;
import com.dortemex.app.ytmusic.event.SelectPlayable;
import com.dortemex.app.ytmusic.service.AdManager;
import com.dortemex.app.ytmusic.service.MusicRepository;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.support.EventBusObserver;
import com.dortemex.app.ytmusic.support.MtubeGlideModule;
import com.dortemex.app.ytmusic.support.OptionsRequestManager;
import com.dortemex.app.ytmusic.ui.adapter.ChartAdapter;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Shows one chart section: a header with the first item's title, count and image, and a list of at
 * most five items. The section and chartType fields must be set before setupAdapter and
 * setupSectionHeader run.
 */
public class SectionFragment extends Fragment {

    /**
     * Taken from the arguments. It is compared by reference with the event's section and picks the
     * header title, header text and image style.
     */
    MediaType section;

    ChartType chartType;

    /**
     * Format pattern for a video thumbnail address; String.format fills it with the first item's
     * id.
     */
    String videoImageUrl;

    ImageView imageView;

    RecyclerView recyclerView;

    ChartAdapter adapter;

    TextView sectionTitleView;

    TextView contentTitleView;

    TextView contentSubtitleView;

    TextView more;

    MusicRepository chartService;

    ServicePrefs preferences;

    AdManager dialogHelper;

    /**
     * The last non-null chart from updateChart, handed to chartService before the player or artist
     * screen opens; it is null until the first chart arrives.
     */
    private Chart chartResult;

    /**
     * Set in onCreate; both loaders check it, so image requests made before then do nothing.
     */
    private OptionsRequestManager imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MtubeGlideModule.OnFragment factory = new MtubeGlideModule.OnFragment(this);
        // The factory observes this fragment's lifecycle, and the request manager is taken from it
        // once it is attached.
        getLifecycle().addObserver(factory);
        imageLoader = factory.getRequestManager();

        getLifecycle().addObserver(new EventBusObserver.AtStartStop(this));
    }

    void setupAdapter() {
        // The TEXT image size goes to the adapter together with the section and chart type.
        adapter.setConfig(section, chartType, AppUtils.ImageSize.TEXT);
    }

    void setupSectionHeader() {

        recyclerView.setAdapter(adapter);
        // With nested scrolling off, this short list leaves scrolling to its parent.
        recyclerView.setNestedScrollingEnabled(false);

        // A video section whose chart type is neither top-view nor trending keeps the layout's own
        // title.
        if (section.isVideo() && chartType.isTopViewChart()) {
            sectionTitleView.setText(R.string.label_video_top);
        } else if (section.isVideo() && chartType.isTrendingChart()) {
            sectionTitleView.setText(R.string.label_video_trending);
        } else if (section.isArtist()) {
            // The more link is shown only for artists, the one case in which openArtistPage does
            // anything.
            more.setVisibility(View.VISIBLE);
            sectionTitleView.setText(R.string.label_artist_top);
        } else if (section.isTrack()) {
            sectionTitleView.setText(R.string.label_track_top);
        }
    }

    void openArtistPage() {
        if (section.isArtist()) {
            // The artist screen is given the chart through the repository; chartResult is still
            // null if no chart has arrived.
            chartService.setChart(chartResult);
            ArtistsActivity_.intent(this).start();
        }
    }

    @Subscribe
    public void onEvent(SelectPlayable message) {
        // Events carry their section and list type, and only those matching this fragment's pair
        // are handled.
        if (message.getSection() == section && message.getListType() == chartType) {
            PlaylistEntry playable = message.getPlayableItem();
            if (section.isArtist()) {
                // Artist items must be Content; the dialog shows the artist's name.
                Content artist = (Content) playable;
                dialogHelper.showMessageDialog(getActivity(), artist.getName(),
                        R.string.label_continue, (dialog, which) -> loadArtistContent(artist, dialog, which));
            } else {

                // Other items open only after a chart with content has been stored, because
                // playItem hands chartResult to the player.
                if (chartResult != null && chartResult.getContents () != null && !chartResult.getContents().isEmpty()) {
                    dialogHelper.showMessageDialog(getActivity(), playable.getVideoTitle(),
                            R.string.label_continue, (dialog, which) -> playItem(playable, dialog, which));
                }
            }
        }
    }

    private void loadArtistContent(Content artist, DialogInterface dialog, int which) {
        // The top-track fetch is chained on the complete callback of the artist refresh, so it
        // starts after the refresh ends.
        chartService.refreshArtist(artist.getId(), new AsyncCallbacks().setCompleteCallback(
                (AsyncCallbacks.CompleteCallback<Void>) v -> loadArtistTopTracks(artist, v)));
    }

    private void loadArtistTopTracks(Content artist, Void v) {
        // load top tracks for artist
        chartService.fetchChartByEntity(artist.getId(), MediaType.TRACK,
                ChartType.TOP_VIEWS, new AsyncCallbacks().setSuccessCallback(
                        (AsyncCallbacks.SuccessCallback<Chart>) this::playTopTracks));
    }

    private void playTopTracks(Chart chart) {
        // A missing or empty chart leaves the user on this screen without any message; a screen
        // left meanwhile opens nothing.
        if (chart != null && chart.getContents() != null && !chart.getContents().isEmpty() && getActivity() != null) {

            // move to the player screen
            chartService.setChart(chart);
            // Unlike playItem, no item is passed; only TRACK and TOP_VIEWS go into the intent,
            // next to the chart stored just before.
            PlayerContentActivity_.intentBuilder(getActivity())
                    .setSection(MediaType.TRACK)
                    .setListType(ChartType.TOP_VIEWS)
                    .start();
        }
    }

    private void playItem(PlaylistEntry item, DialogInterface dialog, int which) {
        // Stores the chart first so the player opened next has the list the item came from.
        chartService.setChart(chartResult);
        PlayerContentActivity_.intentBuilder(getActivity())
                .setPlayableItem(item).setSection(section)
                .setListType(chartType).start();
    }

    @Subscribe
    public void onEvent(ChartsRefreshedEvent message) {
        // Any ChartsRefreshedEvent reloads this section's chart from the start.
        chartService.fetchChart(section, chartType, new AsyncCallbacks().setSuccessCallback(
                (AsyncCallbacks.SuccessCallback<Chart>) this::updateChart));
    }

    /**
     * Simply re-enters updateChart; any delay between attempts comes from an override.
     */
    void retryUpdateChart(Chart chart) {
        updateChart(chart);
    }

    void updateChart(Chart chart) {

        // view not created yet: try again later, while the fragment is still added
        if (getView() == null) {
            // retryUpdateChart calls back into updateChart. In SectionFragmentImpl that round trip
            // waits 100 each time, so the retry repeats until getView() is non-null or the
            // fragment is gone.
            if (isAdded()) {
                retryUpdateChart(chart);
            }
            return;
        }

        // A null chart hides the whole section instead of leaving old rows on screen.
        if (chart == null) {
            getView().setVisibility(View.GONE);
            return;
        }

        // Stored before the item checks, so chartResult is set even when the chart turns out to be
        // empty.
        chartResult = chart;
        getView().setVisibility(View.VISIBLE);
        // getContents must be non-null here, since only a null chart is screened out above.
        Iterator<Content> contents = chart.getContents().iterator();

        // take at most the first five items
        List<Content> result = new ArrayList<>();
        // Calling next past the end throws NoSuchElementException, which is caught, so shorter
        // charts just give fewer items. Example: with three contents, i=3 and i=4 throw and result
        // holds three; with eight, the first five are taken.
        for (int i = 0; i < 5; i++) {
            try {
                result.add(contents.next());
            } catch (Exception ignore) {
            }
        }

        // An empty chart leaves the previous header and list in place, with the section visible.
        if (!result.isEmpty()) {

            Content firstContent = result.get(0);
            if (firstContent != null) {
                // A trending video section sets no title or subtitle text.
                if (section.isTrack() || section.isArtist()) {
                    contentTitleView.setText(firstContent.getName());
                    contentSubtitleView.setText(AppUtils.formatCount(firstContent.getViewCount()));
                } else if (section.isVideo() && chartType.isTopViewChart()) {
                    contentTitleView.setText(firstContent.getTitle());
                    contentSubtitleView.setText(AppUtils.formatCount(firstContent.getViewCount()));
                }

                // Videos get a thumbnail built from the first item's id, cropped to fill. Other
                // sections stretch the chart's hero banner to the view, and without a hero the
                // image stays as it was.
                if (section.isVideo()) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    loadFormattedImage(imageView, firstContent.getId(), videoImageUrl, 480, 360);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    Hero hero = chart.getHero();
                    if (hero != null) {
                        loadImage(imageView, hero.getHeroBannerImageUrl(), 480, 360);
                    }
                }
            }

            // The adapter gets at most five items, and the list goes back to its first row.
            adapter.setItems(result);
            recyclerView.scrollToPosition(0);
        }
    }

    void loadImage(ImageView imageView, String artUri, int width, int height) {
        // imageView is checked because a posted call can run after the view fields were cleared.
        if (imageLoader != null && imageView != null) {
            // RGB_565 decoding uses 2 bytes per pixel instead of the 4 of ARGB_8888. The memory
            // cache is skipped while the disk cache keeps both source and resized data, the image
            // is sized to width by height, and a 10% thumbnail shows first.
            imageLoader
                    .asBitmap()
                    .load(artUri)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .skipMemoryCache(true)
                    .override(width, height)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.empty)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(imageView);
        }
    }

    void loadFormattedImage(ImageView imageView, String videoId, String formatUrl, int width, int height) {
        if (imageLoader != null) {
            imageLoader
                    .asBitmap()
                    .load(String.format(formatUrl, videoId))
                    .format(DecodeFormat.PREFER_RGB_565)
                    .skipMemoryCache(true)
                    .override(width, height)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.empty)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(imageView);
        }
    }

    @Override
    public void onDestroyView() {
        if (imageLoader != null) {
            // Cancels any pending request for the view and drops its bitmap before the base
            // destroys the view.
            imageLoader.clear(imageView);
        }
        imageView.setImageDrawable(null);
        super.onDestroyView();
    }
}
