/*
 * PagingAdapter built through the create factory. It reads the load threshold from the
 * page_check_count integer resource and queues each removal on the UI thread through
 * UiThreadExecutor.
 */
package com.dortemex.app.ytmusic.ui.adapter;

import android.content.Context;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;

import org.androidannotations.api.UiThreadExecutor;

public final class PagingChartAdapter extends PagingAdapter {

    private Context context;

    private PagingChartAdapter(Context context) {
        this.context = context;
        init();
    }

    public static PagingChartAdapter create(Context context) {
        return new PagingChartAdapter(context);
    }

    private void init() {
        loadThreshold = context.getResources().getInteger(R.integer.page_check_count);
    }

    @Override
    public void removeItem(PlaylistEntry item) {
        // The task carries an empty id and no delay; the removal and its notification run on the
        // UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PagingChartAdapter.super.removeItem(item);
            }
        }, 0L);
    }


}
