/*
 * Concrete overview screen. onCreate installs this fragment's notifier, registers it and gets
 * YtService as chartService before super.onCreate. After the view is created, onViewChanged finds
 * the scroll layer and the period spinner and calls setupSpinner. showCharts, onEvent and
 * updatePeriods are moved to the main thread with no delay, and retryShowCharts waits 300 ms.
 * While the fragment is not added, showCharts and retryShowCharts therefore call each other every
 * 300 ms until it is.
 */
package com.dortemex.app.ytmusic.ui.frags;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Period;
import com.dortemex.app.ytmusic.event.ChartsRefreshedEvent;
import com.dortemex.app.ytmusic.service.YtService;

import java.util.Collection;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.greenrobot.eventbus.Subscribe;

public final class OverviewFragment_
    extends OverviewBaseFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only around initServices, so the registration reaches this
        // fragment's own notifier, and the one that was current is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, so onViewChanged cannot find views before onCreateView
        // or after onDestroyView.
        return rootView == null? null: rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Used when the superclass supplies no view; the container is not used as an attach
            // root.
            rootView = inflater.inflate(R.layout.fragment_overview, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clearing these fields keeps destroyed views out of reach; the base onEvent already
        // checks layer for null before scrolling.
        this.layer = null;
        this.spinner = null;
    }

    private void initServices(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.chartService = YtService.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the view lookups and setupSpinner once the view hierarchy exists.
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        layer = hasViews.internalFindViewById(R.id.layer);
        spinner = hasViews.internalFindViewById(R.id.spinner);
        {
            setupSpinner();
        }
    }

    @Override
    void retryShowCharts() {
        // The 300 ms delay sets how often the overview checks again whether it has been added and
        // can commit its child transaction.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverviewFragment_.super.retryShowCharts();
            }
        }, 300);
    }

    @Override
    void showCharts() {
        // Child fragment transactions are committed from the main thread even when showCharts is
        // called elsewhere.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverviewFragment_.super.showCharts();
            }
        }, 0);
    }

    @Override
    @Subscribe
    public void onEvent(final ChartsRefreshedEvent event) {
        // Moves the scroll reset and the period fetch onto the main thread, whatever thread the
        // EventBus delivers on.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverviewFragment_.super.onEvent(event);
            }
        }, 0);
    }

    @Override
    void updatePeriods(final Collection<Period> periods) {
        // The adapter clear, addAll and notify run together in one main-thread task, because they
        // change what the spinner displays.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverviewFragment_.super.updatePeriods(periods);
            }
        }, 0);
    }
}
