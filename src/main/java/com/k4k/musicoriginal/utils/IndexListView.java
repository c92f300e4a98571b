/*
 * Extends ListView only to install a BottomReachListener as its scroll listener;
 * LoadingMoreGridView uses the same listener class. Calling setOnScrollListener elsewhere on this
 * view would replace it and stop the bottom reports.
 */
package com.k4k.musicoriginal.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that tells its ScrollBottomReach when the user scrolls the last row into view, so the
 * list can load its next page.
 */
public class IndexListView extends ListView {

    private final BottomReachListener bottomReachListener = new BottomReachListener();

    public IndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(bottomReachListener);
    }

    public void setScrollBottomReach(ScrollBottomReach scrollBottomReach) {
        bottomReachListener.setScrollBottomReach(scrollBottomReach);
    }

    /**
     * Tells once per reach: again only after the last row has left the view (for example because
     * more rows were appended) and the user scrolls to it again. Only a scroll by the user reports
     * the bottom, not a layout pass while idle.
     */
    public static class BottomReachListener implements AbsListView.OnScrollListener {

        private ScrollBottomReach scrollBottomReach;
        /**
         * Starts idle, so a list that already fits on screen reports nothing until the user
         * scrolls.
         */
        private int scrollState = SCROLL_STATE_IDLE;
        private boolean bottomReported = false;

        public void setScrollBottomReach(ScrollBottomReach scrollBottomReach) {
            this.scrollBottomReach = scrollBottomReach;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            scrollState = state;
            // Re-checks on every state change using the view's current numbers, so starting or
            // ending a fling at the bottom is also caught.
            onScroll(view, view.getFirstVisiblePosition(), view.getChildCount(), view.getCount());
        }

        @Override
        public void onScroll(AbsListView view, int first, int visible, int total) {
            // For example, with first 10 and 5 rows visible out of 15, 15 is not below 15, so the
            // bottom is in view. Once 20 rows are loaded, 15 is below 20 and the flag is cleared.
            // An empty list never reports.
            if (total == 0 || first + visible < total) {
                bottomReported = false;
                return;
            }
            if (scrollState != SCROLL_STATE_IDLE && !bottomReported && scrollBottomReach != null) {
                bottomReported = true;
                scrollBottomReach.onScrollBottomReach();
            }
        }
    }
}
