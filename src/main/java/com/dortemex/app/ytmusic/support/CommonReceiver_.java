/*
 * Sets the delegate from AppAlarmScheduler and lets the base class schedule the alarm. It then
 * sends boot-completed broadcasts to onBoot, and package-replaced broadcasts for the "package"
 * scheme to onPackageReplaced.
 */
package com.dortemex.app.ytmusic.support;

import android.content.Context;
import android.content.Intent;

public final class CommonReceiver_ extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // initDelegate must come first, because the base onReceive calls the delegate at once.
        initDelegate(context);
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onBoot(context);

            return;
        } else {
            String scheme = intent.getScheme();
            // For both matching actions, scheduleAlarm runs twice in one broadcast: once from the
            // base onReceive and once from the hook. Any other action stops after the base call.
            if (Intent.ACTION_PACKAGE_REPLACED.equals(action) && "package".equals(scheme)) {
                onPackageReplaced(context);

                return;
            }
        }
    }

    private void initDelegate(Context context) {
        delegate = AppAlarmScheduler.getInstance(context);
    }

}
