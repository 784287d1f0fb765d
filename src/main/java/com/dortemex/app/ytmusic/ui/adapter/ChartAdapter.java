/*
 * Adapts a list of chart entries to ItemView rows. Each holder wraps a freshly created
 * ItemViewImpl. Binding passes the entry at a position, together with the category, chart and
 * image size stored by setConfig. Recycling clears the row's image before the base class handles
 * the holder. setConfig has to run before the first bind, because ItemView.bind reads the size and
 * chart without null checks.
 */
package com.dortemex.app.ytmusic.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.ui.floating.ItemView;
import com.dortemex.app.ytmusic.ui.floating.ItemViewImpl;

public class ChartAdapter extends ModelAdapter {

    private AppUtils.ImageSize imageSize;
    private MediaType category;
    private ChartType chart;

    public static class ChartViewHolder extends RecyclerView.ViewHolder{
        ItemView itemView;

        public ChartViewHolder(View itemView) {
            super(itemView);
            this.itemView = (ItemView) itemView;
        }
    }

    /**
     * The values are read at bind time, so a later call only affects rows bound afterwards.
     */
    public void setConfig(MediaType category, ChartType chart, AppUtils.ImageSize imageSize) {
        this.category = category;
        this.chart = chart;
        this.imageSize = imageSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ChartViewHolder createHolder(ViewGroup parent, int viewType) {
        // ItemViewImpl.create inflates the row layout at once, so the holder's view fields are
        // looked up before any bind.
        return new ChartViewHolder(ItemViewImpl.create(parent.getContext()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChartViewHolder) holder, position);
    }

    public void bindItem(ChartViewHolder holder, int position) {
        // The raw items list is cast per element; an entry that is not a PlaylistEntry fails here
        // with ClassCastException.
        holder.itemView.bind((PlaylistEntry) items.get(position), category, chart, imageSize);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItem((ChartViewHolder) holder);
    }

    public void recycleItem(ChartViewHolder holder) {
        holder.itemView.clearImage();
        super.onViewRecycled(holder);
    }

}
