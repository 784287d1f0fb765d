// Stand-in for the swipe button widget (com.ebanx.swipebtn): a thumb the user drags to the right end to fire the listener.
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwipeButton extends FrameLayout {
    /** Share of the track the thumb must cover for the swipe to count. */
    private static final float ACTIVATION_SHARE = 0.9f;

    private final TextView thumb;
    private OnStateChangeListener onStateChangeListener;
    private boolean dragging;
    private float downX;

    public SwipeButton(Context context) {
        this(context, null);
    }

    /**
     * attrs is passed only to FrameLayout and never read, unlike the library's SwipeButton, which
     * styles its text and drawables from custom attributes.
     */
    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x55FFFFFF);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        thumb = new TextView(context);
        thumb.setText(">>");
        thumb.setGravity(Gravity.CENTER);
        thumb.setTextColor(Color.BLACK);
        thumb.setBackgroundColor(Color.WHITE);
        thumb.setPadding(padding, 0, padding, 0);
        addView(thumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float end = Math.max(0, getWidth() - thumb.getWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a swipe.
                dragging = event.getX() <= thumb.getWidth() + thumb.getTranslationX();
                downX = event.getX() - thumb.getTranslationX();
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    thumb.setTranslationX(Math.min(end, Math.max(0, event.getX() - downX)));
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean reached = dragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && end > 0 && thumb.getTranslationX() >= end * ACTIVATION_SHARE;
                dragging = false;
                // The thumb goes back to the start either way.
                thumb.setTranslationX(0);
                if (reached && onStateChangeListener != null) {
                    onStateChangeListener.onStateChange(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
