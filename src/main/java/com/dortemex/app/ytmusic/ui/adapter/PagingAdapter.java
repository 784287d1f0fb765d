/*
 * Adapter for movie-style rows that asks a Loader for more data as binding nears the end of the
 * list. Binding a position first checks the load threshold, then binds the PlaylistEntry with the
 * configured image size. Unlike the base class's add and set methods, removeItem changes the list
 * on the calling thread, which PagingChartAdapter wraps for the UI thread.
 */
package com.dortemex.app.ytmusic.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.domain.Loader;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.ui.floating.BaseMovieItemView;
import com.dortemex.app.ytmusic.ui.floating.MovieItemView;

public class PagingAdapter extends ModelAdapter {

    private AppUtils.ImageSize imageSize;
    private Loader loader;
    /**
     * Distance from the end at which loading starts; it is 0 here, and PagingChartAdapter sets it
     * from a resource.
     */
    int loadThreshold;

    public static class PagingViewHolder extends RecyclerView.ViewHolder{
        BaseMovieItemView itemView;

        public PagingViewHolder(View itemView) {
            super(itemView);
            this.itemView = (BaseMovieItemView) itemView;
        }

    }

    public void setLoader(Loader loader) {
        this.loader = loader;
    }

    public void setImageSize(AppUtils.ImageSize imageSize) {
        this.imageSize = imageSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PagingViewHolder createHolder(ViewGroup parent, int viewType) {
        return new PagingViewHolder(MovieItemView.build(parent.getContext()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PagingViewHolder) holder, position);
    }

    public void bindItem(PagingViewHolder holder, int position) {
        if(loader != null) {
            int count = getItemCount();
            // Fires on the exact position count minus threshold: with 40 items and a threshold of
            // 10, binding position 30 calls load. With a threshold of 0 the position would have to
            // equal count, which no bound position reaches.
            if (count > loadThreshold && position == count - loadThreshold) {
                loader.load();
            }
        }
        holder.itemView.bind((PlaylistEntry) items.get(position), imageSize);
    }

    public void removeItem(PlaylistEntry item) {
        // indexOf matches by equals, and only the first match is removed.
        int position = items.indexOf(item);
        if(position > -1){
            // notify the removed position
            notifyItemRemoved(position);
            items.remove(position);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItem((PagingViewHolder) holder);
    }

    public void recycleItem(PagingViewHolder holder) {
        holder.itemView.clearImage();
        super.onViewRecycled(holder);
    }

}
