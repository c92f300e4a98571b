/*
 * Reuses IndexListView.BottomReachListener, so the grid follows the same rule: one report per
 * reach, and only while the user is scrolling.
 */
package com.k4k.musicoriginal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.k4k.musicoriginal.utils.IndexListView;
import com.k4k.musicoriginal.utils.ScrollBottomReach;

/**
 * GridView that tells its ScrollBottomReach when the user scrolls the last row into view, so the
 * grid can load more.
 */
public class LoadingMoreGridView extends GridView {

    private final IndexListView.BottomReachListener bottomReachListener = new IndexListView.BottomReachListener();

    public LoadingMoreGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed in the constructor; any later setOnScrollListener call would replace it.
        setOnScrollListener(bottomReachListener);
    }

    public void setBottomReach(ScrollBottomReach bottomReach) {
        bottomReachListener.setScrollBottomReach(bottomReach);
    }
}
