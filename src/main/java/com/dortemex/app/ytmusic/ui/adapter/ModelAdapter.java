/*
 * Base RecyclerView adapter that keeps rows in an in-memory list. The list is changed only inside
 * tasks posted to a main-looper Handler, so clear, add and set may be called from any thread. The
 * list mutation and the change notification both happen on the main thread, in posting order.
 */
package com.dortemex.app.ytmusic.ui.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ModelAdapter<M, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final List<M> items = new ArrayList<>();
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearItems() {
        handler.post(() -> clearItemsNow());
    }

    private void clearItemsNow() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The list reference is read when the posted task runs, so changes made to it before then are
     * included; a null list does nothing.
     */
    public void addItems(List<? extends M> list) {
        handler.post(() -> addItemsNow(list));
    }

    private void addItemsNow(List items) {
        if(items != null) {
            int positionStart = this.items.size();
            this.items.addAll(items);
            // notify the appended range
            notifyItemRangeInserted(positionStart, items.size());
        }
    }

    /**
     * A null collection leaves the adapter empty.
     */
    public void setItems(Collection<? extends M> items) {
        handler.post(() -> setItemsNow(items));
    }

    private void setItemsNow(Collection items) {
        this.items.clear();
        if(items != null){
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }


}
