/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not available
 * from the registries this project builds from. A plain stand-in with only the members the app
 * calls: it loads and shows no ad and reports no ad event, so the code around the ads runs as it
 * does when no ad arrives.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
