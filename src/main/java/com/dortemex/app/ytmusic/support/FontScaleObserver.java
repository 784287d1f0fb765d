/*
 * On the owner's create event, reads the saved font scale from ServicePrefs and writes it into the
 * context's resource configuration and display metrics. When no scale is saved, 0.85 is used.
 */
package com.dortemex.app.ytmusic.support;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dortemex.app.ytmusic.service.ServicePrefs;

/**
 * android lifecycle observer that applies the saved font scale.
 */
public class FontScaleObserver {

    public static class AtCreate implements LifecycleObserver {

        private Context context;

        public AtCreate(Context context) {
            this.context = context;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            applyFontScale(context);
        }

        private void applyFontScale(Context context) {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // getConfiguration returns the resources' own Configuration object, so setting
            // fontScale here changes it directly.
            configuration.fontScale = new ServicePrefs(context).getFontScale().getOr(0.85f);

            //apply
            DisplayMetrics metrics = resources.getDisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // getMetrics refreshes the metrics from the default display first, so the density read
            // on the next line is current.
            wm.getDefaultDisplay().getMetrics(metrics);
            // Text sizes in sp are scaled by scaledDensity. With a density of 2.0 and a scale of
            // 0.85 it becomes 1.7, so 10sp text is drawn 17 pixels tall.
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            context.createConfigurationContext(configuration);
        }
    }
}
