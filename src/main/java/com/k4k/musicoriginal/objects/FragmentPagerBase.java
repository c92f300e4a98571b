/*
 * Shared base for the pager's page fragments: subclasses set the page index, context and swipe
 * layout, and this class gives them an offline check and a way to switch the refresh spinner.
 * isOffline calls setRefreshing(false), so a page that started its spinner before checking sees it
 * stop when there is no network.
 */
package com.k4k.musicoriginal.objects;

import android.app.Fragment;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.k4k.musicoriginal.utils.MainUtils;

/**
 * Base of the pager pages. A framework Fragment with a public no-argument constructor, since
 * SectionsPagerAdapter creates the pages by reflection. Subclasses set page, context and
 * mSwipeRefreshLayout in onCreateView.
 */
public class FragmentPagerBase extends Fragment {

    protected int page;
    protected Context context;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * This class never reads or writes it; it is left to subclasses.
     */
    protected boolean isLoading;

    public FragmentPagerBase() {
    }

    /**
     * Besides returning true, the offline case stops the refresh spinner and shows a toast.
     */
    protected boolean isOffline() {
        // context must already be set when this runs, because the toast is made with it.
        if (!MainUtils.isOnline()) {
            setRefreshing(false);
            Toast.makeText(context, "No proper internet connection!", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Posted with a zero delay, so the change runs from the view's message queue. Does nothing
     * when the page has no swipe layout.
     */
    protected void setRefreshing(final boolean refreshing) {
        if (mSwipeRefreshLayout == null) {
            return;
        }
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(refreshing);
            }
        }, 0);
    }
}
