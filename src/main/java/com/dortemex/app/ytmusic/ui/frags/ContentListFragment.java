/*
 * Shows one chart, given by section and list type, in a RecyclerView and opens an artist's tracks
 * on request. loadContent takes the repository's current chart, sets the adapter to large images
 * and copies the contents into pendingItems. setupRecycler attaches the adapter and starts
 * appendBatch, which passes the items to the adapter in batches of 20 starting at pendingIndex.
 * onEvent reacts only to SelectPlayable events for this fragment's own section and list type. A
 * subclass has to set the services, adapter, view and arguments before these methods run.
 */
package com.dortemex.app.ytmusic.ui.frags;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.PlayerContentActivity_;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.event.SelectPlayable;
import com.dortemex.app.ytmusic.service.AdManager;
import com.dortemex.app.ytmusic.service.MusicRepository;
import com.dortemex.app.ytmusic.support.EventBusObserver;
import com.dortemex.app.ytmusic.ui.adapter.ChartAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings("ALL")
public class ContentListFragment extends Fragment {

    MusicRepository contentService;
    AdManager adManager;
    ChartAdapter adapter;
    RecyclerView recyclerView;

    MediaType section;

    ChartType listType;

    /**
     * Kept only for loadContent's emptiness checks.
     */
    private Chart currentChart;

    /**
     * Separate copy of the chart contents; pendingIndex is the next position to hand to the
     * adapter.
     */
    private List<Content> pendingItems;
    private int pendingIndex = 0;

    @SuppressWarnings("unchecked")
    void loadContent() {
        // Uses whichever chart the repository holds at this moment; section and listType only
        // configure the adapter and filter events.
        currentChart = contentService.getChart();
        adapter.setConfig(section, listType, AppUtils.ImageSize.LARGE);

        // A null or empty chart leaves pendingItems null, so appendBatch returns at once and the
        // list stays empty.
        if (currentChart == null ||
            currentChart.getContents() == null ||
            currentChart.getContents().isEmpty()) {
            return;
        }

        pendingItems = new ArrayList<>(currentChart.getContents());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(new EventBusObserver.AtStartStop(this));
    }

    void setupRecycler() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        appendBatch();
    }

    // Adds up to 20 pending items and schedules the next batch
    void appendBatch() {
        // Stops when nothing is queued, every item has been added, or the activity is gone or
        // closing, so batches never reach a dead screen.
        if (pendingItems == null ||
            pendingIndex >= pendingItems.size() ||
            getActivity() == null ||
            getActivity().isFinishing() ||
            getActivity().isDestroyed()) {
            return;
        }

        List<Content> batch = new ArrayList<>();
        // The loop always makes 20 passes but adds only while items remain, so the last batch can
        // be smaller: 45 items give 20, 20, then 5.
        for (int i = 0; i < 20; i++) {
            if (pendingIndex < pendingItems.size()) {
                batch.add(pendingItems.get(pendingIndex++));
            }
        }
        adapter.addItems(batch);

        // Repeats until the guard stops it. In this class alone all batches run back to back;
        // ContentItemsFragment spaces them 100 ms apart.
        appendBatch();
    }

    @Subscribe
    public void onEvent(SelectPlayable message) {
        // Events for other sections or list types are ignored, so several lists on screen at once
        // react only to their own items.
        if (message.getSection() != section || message.getListType() != listType) {
            return;
        }

        if (section.isArtist()) {
            // For artist sections, the event's playable item is expected to be a Content.
            Content artist = (Content) message.getPlayableItem();

            // Nothing is fetched until the user presses the dialog's continue button.
            adManager.showMessageDialog(getActivity(), artist.getName(), R.string.label_continue, (dialog, i) -> {

                contentService.refreshArtist(artist.getId(),
                        new AsyncCallbacks()
                                .setCompleteCallback((AsyncCallbacks.CompleteCallback<Void>) (s) -> {

                                    // After the artist refresh completes, the artist's top-view
                                    // tracks are fetched. The player opens only when that chart
                                    // has at least one entry and this screen is still open.
                                    contentService.fetchChartByEntity(artist.getId(), MediaType.TRACK, ChartType.TOP_VIEWS,
                                        new AsyncCallbacks()
                                            .setSuccessCallback((AsyncCallbacks.SuccessCallback<Chart>) (chart) -> {

                                                if (chart != null && chart.getContents() != null && !chart.getContents().isEmpty()
                                                        && getActivity() != null) {
                                                    // The fetched chart is stored in the same repository
                                                    // that loadContent reads from, then the player opens
                                                    // for tracks and top views.
                                                    contentService.setChart(chart);
                                                    PlayerContentActivity_.intentBuilder(getActivity())
                                                            .setSection(MediaType.TRACK)
                                                            .setListType(ChartType.TOP_VIEWS)
                                                            .start();
                                                }
                                            }));
                                }));
            });
        }
    }
}
