/*
 * Static helpers used in sequence: isSupported gates the feature, hasPermission checks the runtime
 * grant, and permissionIntent opens settings to ask for it.
 */
package com.dortemex.app.ytmusic.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Checks and requests the permission the floating player needs to draw over other apps.
 */
public final class OverlayUtils {

    /**
     * Private constructor, because only the static members are meant to be used.
     */
    private OverlayUtils() {
    }

    /**
     * The floating player is offered from Android 5.0 (API 21) on.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Before Android 6.0 the manifest permission is granted at install time.
     */
    public static boolean hasPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen where the user allows this app to draw over other apps.
     */
    public static Intent permissionIntent(Context context) {
        // The package: URI opens the setting for this app directly rather than the list of all
        // apps. The action exists only from API 23 on.
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
    }
}
