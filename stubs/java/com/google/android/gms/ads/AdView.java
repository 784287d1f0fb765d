// Stand-in for Google Mobile Ads: a banner view showing a plain "Ad" placeholder; loadAd only records the request, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private boolean loading;
    private int loadCount;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            setMinimumWidth((int) (adSize.getWidth() * density));
            setMinimumHeight((int) (adSize.getHeight() * density));
        }
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Records the request; with nothing to fetch, the load ends on the main thread's next turn. */
    public void loadAd(AdRequest request) {
        // The request is ignored and no AdListener is called, unlike the SDK, where a load ends in
        // onAdLoaded or onAdFailedToLoad.
        loadCount++;
        loading = true;
        mainHandler.post(() -> loading = false);
    }

    public boolean isLoading() {
        return loading;
    }

    /** Stand-in only: how many requests were made through loadAd. */
    public int getLoadCount() {
        return loadCount;
    }
}
