package com.k4k.musicoriginal.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that tells its ScrollBottomReach when the user scrolls the last row into view, so the
 * list can load its next page. It tells once per reach: again only after the last row has left
 * the view (for example because more rows were appended) and the user scrolls to it again.
 */
public class IndexListView extends ListView {

    private ScrollBottomReach scrollBottomReach;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean bottomReported = false;

    public IndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                checkBottom(getFirstVisiblePosition(), getChildCount(), getCount());
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                checkBottom(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    public void setScrollBottomReach(ScrollBottomReach scrollBottomReach) {
        this.scrollBottomReach = scrollBottomReach;
    }

    /**
     * Only a scroll by the user reports the bottom, not a layout pass while idle.
     */
    private void checkBottom(int first, int visible, int total) {
        if (total == 0 || first + visible < total) {
            bottomReported = false;
            return;
        }
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE && !bottomReported && scrollBottomReach != null) {
            bottomReported = true;
            scrollBottomReach.onScrollBottomReach();
        }
    }
}
