package com.dortemex.app.ytmusic.ui.frags;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.Period;
import com.dortemex.app.ytmusic.event.ChartsRefreshedEvent;
import com.dortemex.app.ytmusic.event.PeriodChosenEvent;
import com.dortemex.app.ytmusic.service.MusicRepository;
import com.dortemex.app.ytmusic.support.EventBusObserver;

import java.util.ArrayList;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings("ALL")
public class OverviewBaseFragment extends Fragment {

    NestedScrollView layer;
    Spinner spinner;
    MusicRepository chartService;

    private ArrayAdapter<Period> periodAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(new EventBusObserver.AtStartStop(this));
    }

    /**
     * The spinner starts with an empty period list; updatePeriods fills it after a refresh.
     * Choosing a period posts a PeriodChosenEvent for that period's entity id.
     */
    void setupSpinner() {
        showCharts();

        periodAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_period, new ArrayList<>());
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(periodAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Period period = (Period) adapterView.getItemAtPosition(i);
                EventBus.getDefault().post(new PeriodChosenEvent(period.getEntityId()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    void retryShowCharts() {
        showCharts();
    }

    /**
     * The four sections are added to the same container in this order: top tracks, top videos, top
     * artists, trending videos. Sections that are already there (a view made again from the back
     * stack, or restored after a configuration change) are kept and none are added.
     */
    void showCharts() {
        // Child transactions need the fragment attached; otherwise try again later
        if (!isAdded()) {
            retryShowCharts();
            return;
        }
        if (getChildFragmentManager().findFragmentById(R.id.container) != null) {
            return;
        }

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, SectionFragmentImpl.builder()
                .arg("section", MediaType.TRACK)
                .arg("listType", ChartType.TOP_VIEWS_CHART)
                .build());

        fragmentTransaction.add(R.id.container, SectionFragmentImpl.builder()
                .arg("section", MediaType.VIDEO)
                .arg("listType", ChartType.TOP_VIEWS_CHART)
                .build());

        fragmentTransaction.add(R.id.container, SectionFragmentImpl.builder()
                .arg("section", MediaType.ARTIST)
                .arg("listType", ChartType.TOP_VIEWS_CHART)
                .build());

        fragmentTransaction.add(R.id.container, SectionFragmentImpl.builder()
                .arg("section", MediaType.VIDEO)
                .arg("listType", ChartType.TRENDING_CHART)
                .build());

        fragmentTransaction.commit();
    }

    /**
     * Any ChartsRefreshedEvent scrolls the overview back to the top. Charts are refetched only
     * when its value is true.
     */
    @Subscribe
    public void onEvent(ChartsRefreshedEvent refreshAll) {
        if (layer != null) {
            layer.scrollTo(0, 0);
        }

        if (refreshAll.getValue()) {
            chartService.fetchPeriods(new AsyncCallbacks()
                    .setSuccessCallback((AsyncCallbacks.SuccessCallback<Collection>) this::updatePeriods));
        }
    }

    /**
     * Replaces the whole list rather than merging, so periods removed upstream disappear from the
     * spinner.
     */
    void updatePeriods(Collection<Period> periods) {
        periodAdapter.clear();
        periodAdapter.addAll(periods);
        periodAdapter.notifyDataSetChanged();
    }
}
