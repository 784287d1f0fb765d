// Stand-in for Google Mobile Ads: records the SDK initialisation; no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        // Only stores the id; the context is not used.
        applicationId = applicationCode;
    }
}
