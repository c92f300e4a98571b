/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not available
 * from the registries this project builds from. A plain stand-in with only the members the app
 * calls: it loads and shows no ad and reports no ad event, so the code around the ads runs as it
 * does when no ad arrives.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Empty banner view usable in layouts; with no child it takes no space unless the layout gives it
 * a fixed size.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing, unlike the SDK, which fetches and shows a banner.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
