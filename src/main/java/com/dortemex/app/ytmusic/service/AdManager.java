/*
 * Shows an ad banner inside alert dialogs and checks at most once a day whether the server offers
 * a newer app version. One AdView is built lazily and reused by every dialog. Before each show it
 * is detached from its old parent, and each dismiss takes it back out of the dialog. initializeAds
 * starts the ads SDK once, but the dialogs still build the view through createAdView if it has not
 * run. The package fields are filled in from outside before use, and checkForUpdate reads and
 * writes the last check time in prefs around one ApiClient call.
 */
package com.dortemex.app.ytmusic.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.text.format.DateUtils;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Meta;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdManager {

    Context context;

    ServicePrefs prefs;

    /**
     * Guards initializeAds so the SDK start and the first view build happen at most once per
     * instance.
     */
    private boolean initialized;

    String adAppId;

    String adUnitId;
    private AdView adView;
    private AdRequest adRequest;

    ApiClient apiClient;

    /**
     * The flag is set before the calls, so a later call returns at once even if the first
     * initialization threw.
     */
    public void initializeAds() {
        if (!initialized) {
            initialized = true;
            MobileAds.initialize(context, adAppId);
            createAdView(context);
        }
    }

    /**
     * Skips the request while a load is in flight, so repeated calls do not stack requests; a null
     * view is ignored.
     */
    public void loadAd(AdView adView) {
        if (adView != null && !adView.isLoading()) {
            adView.loadAd(buildAdRequest());
        }
    }

    /**
     * Built on first use and reused for every later load.
     */
    private AdRequest buildAdRequest() {
        if (adRequest == null) {
            adRequest = new AdRequest.Builder().build();
        }
        return adRequest;
    }

    /**
     * Only the first call uses the given context; later calls return the cached view whatever
     * context they pass.
     */
    private AdView createAdView(Context context) {
        if (adView == null) {
            adView = new AdView(context);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(adUnitId);

            // Goes through the overridable loadAd, so a subclass that moves loads onto another
            // thread also covers this first load.
            loadAd(adView);
        }

        return adView;
    }

    public void showMessageDialog(Activity activity, String message, int labelId,
                                  DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(message)
                .setPositiveButton(labelId, onClickListener)
                .create();

        // Returns the existing view if there is one, else makes it on the application context, so
        // the shared view never holds an activity.
        AdView adView = createAdView(context);
        if (adView != null) {
            // the shared ad view can only have one parent
            ViewParent parent = adView.getParent();
            // Adding a view that still has a parent throws, so the view is first taken from the
            // previous dialog.
            if (parent != null) {
                ((ViewGroup) parent).removeView(adView);
            }

            dialog.setView(adView);
            // Taken out of the dialog when it closes, so the shared view keeps no hold on the
            // activity.
            dialog.setOnDismissListener(d -> ((ViewGroup) dialog.findViewById(R.id.custom)).removeView(adView));
        }

        // When the activity is finishing, the dialog is built and holds the ad view but is never
        // shown.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Both the Continue button and a cancel dispatch success with null, so callers only learn that
     * the dialog was closed, not how.
     */
    public void showAdDialog(Activity activity, AsyncCallbacks<Void> callbacks) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(" ")
                .setPositiveButton(R.string.label_continue, (dialogInterface, i) -> notifyOk(callbacks, dialogInterface, i))
                .setOnCancelListener(dialogInterface -> notifyCancel(callbacks, dialogInterface))
                .create();

        AdView adView = createAdView(context);
        if (adView != null) {
            ViewParent parent = adView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(adView);
            }

            dialog.setView(adView);
            dialog.setOnDismissListener(d -> ((ViewGroup) dialog.findViewById(R.id.custom)).removeView(adView));
        }

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The dialog and button index are ignored; only the success dispatch matters.
     */
    private static void notifyOk(AsyncCallbacks asyncCallbacks, DialogInterface dialogInterface, int which) {

        asyncCallbacks.dispatchSuccess(null);
    }

    private static void notifyCancel(AsyncCallbacks asyncCallbacks, DialogInterface dialogInterface) {
        asyncCallbacks.dispatchSuccess(null);
    }

    /**
     * Success means the server version is higher than the installed one. Failure with null means
     * no newer version, and failure with an error means the request failed. The time is captured
     * before the request, so a check stored 23 hours ago still falls inside the window.
     */
    public void checkForUpdate(AsyncCallbacks<Void> callbacks) {
        // Inside the one-day window, failure is dispatched with a null error.
        long now = System.currentTimeMillis();
        // check the server meta at most once a day
        if (now - prefs.getLastUpdateCheckTime().getOr(0L) < DateUtils.DAY_IN_MILLIS) {
            callbacks.dispatchFailure(null);
            return;
        }

        apiClient.loadMeta(new AsyncCallbacks<Meta>()
                .setSuccessCallback(meta -> handleMeta(callbacks, meta))
                .setFailureCallback(error -> notifyError(callbacks, error))
                .setCompleteCallback(meta -> saveLastCheckTime(now, meta))
        );
    }

    private void handleMeta(AsyncCallbacks callbacks, Meta meta) {
        // If the version code could not be read, this compares against 0, so any positive server
        // version counts as an update.
        if (meta.getAndroidVersion() > getAppVersionCode()) {
            callbacks.dispatchSuccess(null);
        }
        else {
            callbacks.dispatchFailure(null);
        }
    }

    private static void notifyError(AsyncCallbacks callbacks, Throwable error) {
        callbacks.dispatchFailure(error);
    }

    /**
     * Stores the time taken before the request started, not the time it completed.
     */
    private void saveLastCheckTime(long now, Meta meta) {
        prefs.getLastUpdateCheckTime().put(now);
    }

    /**
     * Any failure, such as the package not being found, yields 0.
     */
    private long getAppVersionCode() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        }
        catch (Exception error) {
            return 0;
        }
    }
}
