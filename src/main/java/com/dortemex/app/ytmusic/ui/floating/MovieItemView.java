/*
 * Concrete movie row. The constructor registers this view for view notification and reads the
 * medium image URL pattern into imageUrl. build() inflates view_movie_item once, and the
 * notification fills the base class's view fields and click listeners. bind, loadImage and
 * clearImage are passed to UiThreadExecutor with zero delay, so callers on any thread get the base
 * behaviour run on the main thread.
 */
package com.dortemex.app.ytmusic.ui.floating;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("unused")
public final class MovieItemView extends BaseMovieItemView implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate so that later calls skip inflation and go straight to the
     * superclass.
     */
    private boolean alreadyInflated = false;
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public MovieItemView(Context context) {
        super(context);
        init();
    }

    public static BaseMovieItemView build(Context context) {
        MovieItemView instance = new MovieItemView(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.view_movie_item, this);
            onViewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init() {
        // The notifier swap lasts only through init; registerOnViewChangedListener adds this view
        // to whichever notifier is current at that moment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        Resources resources = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // bindLarge and bindMedium both read this one field, so both layouts load thumbnails from
        // the same medium URL pattern and differ only in decode size.
        imageUrl = resources.getString(R.string.url_video_img_medium);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        typeLView = hasViews.internalFindViewById(R.id.typeLView);
        typeLTitleView = hasViews.internalFindViewById(R.id.typeLTitleView);
        typeLImageView = hasViews.internalFindViewById(R.id.typeLImageView);
        typeMView = hasViews.internalFindViewById(R.id.typeMView);
        typeMTitleView = hasViews.internalFindViewById(R.id.typeMTitleView);
        typeMImageView = hasViews.internalFindViewById(R.id.typeMImageView);
        itemSelector = hasViews.internalFindViewById(R.id.itemSelector);
        View deleteView = hasViews.internalFindViewById(R.id.delete);
        // Tapping the item posts a selection event; tapping delete posts a RemoveItemEvent. Each
        // listener is skipped when its view is absent.
        if (itemSelector != null) {
            itemSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MovieItemView.this.postSelected();
                }
            });
        }
        if (deleteView != null) {
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MovieItemView.this.postDelete();
                }
            });
        }
    }

    @Override
    public void bind(PlaylistEntry item, AppUtils.ImageSize size) {
        // Hands the base bind to the main thread, because it changes visibility, text and images
        // of views.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the base implementation; an unqualified bind
                // call here would re-enter this override and schedule itself forever.
                MovieItemView.super.bind(item, size);
            }
        }, 0L);
    }

    @Override
    void loadImage(ImageView view, String videoId, String url, int width, int height) {
        // The base bind calls loadImage, which resolves to this override, so the Glide load
        // becomes a second main-thread task queued behind the bind task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MovieItemView.super.loadImage(view, videoId, url, width, height);
            }
        }, 0L);
    }

    @Override
    public void clearImage() {
        // Runs the Glide clear and the drawable reset on the main thread as one task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MovieItemView.super.clearImage();
            }
        }, 0L);
    }
}
