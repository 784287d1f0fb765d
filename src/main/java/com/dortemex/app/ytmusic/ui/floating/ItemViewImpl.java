/*
 * Concrete ItemView that fills the fields its parent leaves unset and moves view work onto the UI
 * thread. The constructor runs init, which reads the URL templates and colors and registers this
 * view with its own change notifier. create then calls onFinishInflate, which inflates the row
 * layout into this view and fires the notifier. onViewChanged then looks up every child view and
 * wires the click. bind, both loadImage variants and clearImage hand the parent's method to
 * UiThreadExecutor.
 */
package com.dortemex.app.ytmusic.ui.floating;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ItemViewImpl
    extends ItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes inflation happen once, even if onFinishInflate is called again after create has called
     * it.
     */
    private boolean initialized = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ItemViewImpl(Context context) {
        super(context);
        init();
    }

    /**
     * The view is built in code rather than inflated from XML, so onFinishInflate is called here;
     * without it the section fields stay null and bind fails.
     */
    public static ItemView create(Context context) {
        ItemViewImpl instance = new ItemViewImpl(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            inflate(getContext(), R.layout.view_content_item, this);
            // Runs onViewChanged on this instance, the one listener init registered on this
            // notifier.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init() {
        // Swapping in this instance's notifier makes registerOnViewChangedListener attach to it;
        // the previous notifier is restored at the end of init, so other views' registrations are
        // not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = this.getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.mediumImageUrl = resources_.getString(R.string.url_video_img_medium);
        this.thumbUrl = resources_.getString(R.string.url_video_img_thumb);
        this.blueColor = ContextCompat.getColor(this.getContext(), R.color.blue);
        this.redColor = ContextCompat.getColor(this.getContext(), R.color.red);
        this.whiteColor = ContextCompat.getColor(this.getContext(), R.color.white);
        this.greyColor = ContextCompat.getColor(this.getContext(), R.color.grey);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The result is cast to whatever field type the caller assigns, so an id bound to a different
     * widget type throws ClassCastException there.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves its field null, which bind and the section methods then dereference.
        this.typeLView = hasViews.internalFindViewById(R.id.typeLView);
        this.typeLTitle = hasViews.internalFindViewById(R.id.typeLTitleView);
        this.typeLSubtitle = hasViews.internalFindViewById(R.id.typeLSubtitleView);
        this.typeLCount = hasViews.internalFindViewById(R.id.typeLCountView);
        this.typeLImage = hasViews.internalFindViewById(R.id.typeLImageView);
        this.typeMView = hasViews.internalFindViewById(R.id.typeMView);
        this.typeMTitle = hasViews.internalFindViewById(R.id.typeMTitleView);
        this.typeMSubtitle = hasViews.internalFindViewById(R.id.typeMSubtitleView);
        this.typeMImage = hasViews.internalFindViewById(R.id.typeMImageView);
        this.typeMIcon = hasViews.internalFindViewById(R.id.typeMIconView);
        this.typeMCurrentRank = hasViews.internalFindViewById(R.id.typeMCurrentRank);
        this.typeMPrevRank = hasViews.internalFindViewById(R.id.typeMPrevRank);
        this.typeMCount = hasViews.internalFindViewById(R.id.typeMCountView);
        this.typeM2View = hasViews.internalFindViewById(R.id.typeM2View);
        this.typeM2Title = hasViews.internalFindViewById(R.id.typeM2TitleView);
        this.typeM2Subtitle = hasViews.internalFindViewById(R.id.typeM2SubtitleView);
        this.typeM2Image = hasViews.internalFindViewById(R.id.typeM2ImageView);
        this.typeM2Count = hasViews.internalFindViewById(R.id.typeM2CountView);
        this.typeSView = hasViews.internalFindViewById(R.id.typeSView);
        this.typeSTitle = hasViews.internalFindViewById(R.id.typeSTitleView);
        this.typeSImage = hasViews.internalFindViewById(R.id.typeSImageView);
        this.typeTView = hasViews.internalFindViewById(R.id.typeTView);
        this.typeTTitle = hasViews.internalFindViewById(R.id.typeTTitleView);
        this.typeTSubtitle = hasViews.internalFindViewById(R.id.typeTSubtitleView);
        this.typeTIcon = hasViews.internalFindViewById(R.id.typeTIconView);
        this.itemSelector = hasViews.internalFindViewById(R.id.itemSelector);
        // Only the click wiring is guarded against a missing view.
        if (itemSelector != null) {
            itemSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ItemViewImpl.this.onItemClick();
                }
            });
        }
    }

    @Override
    public void bind(final PlaylistEntry item, final MediaType type, final ChartType chart, final AppUtils.ImageSize size) {
        // The parent's bind runs as a UI-thread task with an empty id and no delay, so row binding
        // and view updates stay on that thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ItemViewImpl.super.bind(item, type, chart, size);
            }
        }, 0L);
    }

    @Override
    void loadImage(final ImageView imageView, final String imageIdentifier, final String sizeFormat, final int width, final int height) {
        // Image requests go to the UI thread the same way, including calls made from within bind's
        // task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ItemViewImpl.super.loadImage(imageView, imageIdentifier, sizeFormat, width, height);
            }
        }, 0L);
    }

    @Override
    void loadImage(final ImageView imageView, final String uri, final int width, final int height) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ItemViewImpl.super.loadImage(imageView, uri, width, height);
            }
        }, 0L);
    }

    @Override
    public void clearImage() {
        // Clearing goes through the same executor as bind, so a recycle followed by a rebind keeps
        // its order.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ItemViewImpl.super.clearImage();
            }
        }, 0L);
    }

}
