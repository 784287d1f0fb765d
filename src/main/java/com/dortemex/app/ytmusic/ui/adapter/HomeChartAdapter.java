/*
 * A ChartAdapter constructed only through the create factory, which keeps the given Context;
 * binding and recycling are inherited unchanged.
 */
package com.dortemex.app.ytmusic.ui.adapter;

import android.content.Context;

public final class HomeChartAdapter extends ChartAdapter {

    private Context context;

    private HomeChartAdapter(Context context) {
        this.context = context;
        init();
    }

    public static HomeChartAdapter create(Context context) {
        return new HomeChartAdapter(context);
    }

    private void init() {
    }

}
