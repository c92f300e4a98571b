package com.k4k.musicoriginal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

import com.k4k.musicoriginal.utils.ScrollBottomReach;

/**
 * GridView that tells its ScrollBottomReach when the user scrolls the last row into view, so the
 * grid can load more. It tells once per reach: again only after the last row has left the view
 * and the user scrolls to it again.
 */
public class LoadingMoreGridView extends GridView {

    private ScrollBottomReach bottomReach;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean bottomReported = false;

    public LoadingMoreGridView(Context context, AttributeSet attrs) {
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

    public void setBottomReach(ScrollBottomReach bottomReach) {
        this.bottomReach = bottomReach;
    }

    /**
     * Only a scroll by the user reports the bottom, not a layout pass while idle.
     */
    private void checkBottom(int first, int visible, int total) {
        if (total == 0 || first + visible < total) {
            bottomReported = false;
            return;
        }
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE && !bottomReported && bottomReach != null) {
            bottomReported = true;
            bottomReach.onScrollBottomReach();
        }
    }
}
