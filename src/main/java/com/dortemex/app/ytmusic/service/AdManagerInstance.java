/*
 * Makes one process-wide AdManager bound to the application context and fills its package fields
 * from resources, prefs and the shared ApiClient. The three UI methods are posted to the main
 * thread with no delay, so they can be called from any thread. They return before the dialog or ad
 * load actually happens.
 */
package com.dortemex.app.ytmusic.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.R;
import com.google.android.gms.ads.AdView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdManagerInstance extends AdManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AdManagerInstance instance;
    private Context rootContext;

    private AdManagerInstance(Context context) {
        this.rootContext = context;
    }

    public static AdManagerInstance getInstance(Context context) {
        if (instance == null) {
            // The notifier is set to null while the object is built and initialized, then the
            // previous one is put back unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept, so an activity passed in here is not retained
            // by the singleton.
            instance = new AdManagerInstance(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void init() {
        Resources resources_ = this.rootContext.getResources();
        this.prefs = new ServicePrefs(this.rootContext);
        this.adAppId = resources_.getString(R.string.admob_app_id);
        this.adUnitId = resources_.getString(R.string.admob_banner_unit_id);
        this.apiClient = ApiClientSingleton.getInstance(this.rootContext);
        // The base class uses this one context for the SDK, the ad view and package info.
        this.context = this.rootContext;
    }

    @Override
    public void loadAd(AdView adView) {
        // The isLoading check and the load both run on the main thread, including the first load
        // started from createAdView.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AdManagerInstance.super.loadAd(adView);
            }
        }, 0);
    }

    @Override
    public void showMessageDialog(Activity activity, String message, int labelId, DialogInterface.OnClickListener onClickListener) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AdManagerInstance.super.showMessageDialog(activity, message, labelId, onClickListener);
            }
        }, 0);
    }

    @Override
    public void showAdDialog(Activity activity, AsyncCallbacks<Void> callbacks) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AdManagerInstance.super.showAdDialog(activity, callbacks);
            }
        }, 0);
    }
}
