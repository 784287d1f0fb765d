/*
 * Builds the font-scale picker. build() inflates view_font_scale into this view once, then the
 * AndroidAnnotations notifier calls onViewChanged. That finds the scale group and the four size
 * buttons, sends each click to onSizeClicked and finally calls updateSelection. The constructor's
 * init must run first, so that this view is registered as a listener on its own notifier. Create
 * instances with build(), because the constructor alone inflates nothing and leaves sizeGroup
 * null.
 */
package com.dortemex.app.ytmusic.ui.floating;

import android.content.Context;
import android.view.View;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.service.ServicePrefs;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FontScaleView extends BaseFontScaleView implements HasViews, OnViewChangedListener {

    /**
     * Guards against a second inflation when onFinishInflate is called both by build() and by the
     * framework.
     */
    private boolean alreadyInflated = false;
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public FontScaleView(Context context) {
        super(context);
        init();
    }

    /**
     * A view created in code gets no XML inflation pass, so build calls onFinishInflate itself to
     * inflate the layout and wire the views.
     */
    public static BaseFontScaleView build(Context context) {
        FontScaleView instance = new FontScaleView(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            // Passing this as the root attaches the layout's children directly to this view, so
            // findViewById can reach them.
            inflate(getContext(), R.layout.view_font_scale, this);
            onViewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init() {
        // replaceNotifier returns the notifier that was current. It is put back once registration
        // is done, so this view's own notifier is installed only for the length of init.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        preferences = new ServicePrefs(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null when the layout lacks that id, which is why every listener
        // below is guarded.
        sizeGroup = hasViews.internalFindViewById(R.id.scales);
        View tinyView = hasViews.internalFindViewById(R.id.tiny);
        View smallView = hasViews.internalFindViewById(R.id.small);
        View normalView = hasViews.internalFindViewById(R.id.normal);
        View largeView = hasViews.internalFindViewById(R.id.large);
        if (tinyView != null) {
            // All four buttons share one handler, which receives the clicked view v to tell which
            // size was chosen.
            tinyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FontScaleView.this.onSizeClicked(v);
                }
            });
        }
        if (smallView != null) {
            smallView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FontScaleView.this.onSizeClicked(v);
                }
            });
        }
        if (normalView != null) {
            normalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FontScaleView.this.onSizeClicked(v);
                }
            });
        }
        if (largeView != null) {
            largeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FontScaleView.this.onSizeClicked(v);
                }
            });
        }
        // Runs last, after sizeGroup is assigned and the four buttons are wired.
        updateSelection();
    }
}
