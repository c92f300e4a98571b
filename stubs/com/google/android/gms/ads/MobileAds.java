/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not available
 * from the registries this project builds from. A plain stand-in with only the members the app
 * calls: it loads and shows no ad and reports no ad event, so the code around the ads runs as it
 * does when no ad arrives.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Ignores both arguments, while the SDK initializes itself here.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
