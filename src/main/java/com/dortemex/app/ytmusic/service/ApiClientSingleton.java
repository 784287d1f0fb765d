/*
 * Keeps one lazily created ApiClient bound to the application context, initialising its inherited
 * context and Retrofit services on first use. Toasts are moved onto the UI thread.
 */
package com.dortemex.app.ytmusic.service;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ApiClientSingleton extends ApiClient {

    private static ApiClientSingleton instance;

    private Context appContext;

    private ApiClientSingleton(Context context) {
        appContext = context;
    }

    /** Returns the shared instance, created on first use. */
    public static ApiClientSingleton getInstance(Context context) {
        if (instance == null) {
            // The current AndroidAnnotations notifier is taken out during construction and put
            // back afterwards, so the global notifier is left as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context outlives any Activity that passes itself in.
            instance = new ApiClientSingleton(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initialize() {
        // The inherited field must be set before initApis, which reads resources through it.
        context = appContext;
        initApis();
    }

    @Override
    void showMessage(final int id) {
        // Posts the toast to the UI thread with no delay and an empty id, so a network callback
        // may call it from any thread.
        UiThreadExecutor.runTask(
            "",
            new Runnable() {

                @Override
                public void run() {
                    ApiClientSingleton.super.showMessage(id);
                }
            },
            0L);
    }
}
