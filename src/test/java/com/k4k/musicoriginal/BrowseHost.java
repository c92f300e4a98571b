/*
 * Test helpers that drive the app through Robolectric the way a user would. launch and open build
 * activities through their full lifecycle, tab and drawerTo navigate, and row and texts read the
 * laid-out rows. changes and pulled wait for adapters to report new data. Waiting goes through
 * waitFor, which runs the looper until its condition holds.
 */
package com.k4k.musicoriginal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.k4k.musicoriginal.activities.NewSongActivity;
import com.k4k.musicoriginal.adapters.SongAdapter;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the browsing and library tests: each test starts as a new process would,
 * without the app's static lists and open database of an earlier test, plus the user's gestures.
 */
public abstract class BrowseHost extends HostTest {

    /** Lets the screens' pending background work (covers, loads) end within the test. */
    @After
    public void settleBeforeEnd() {
        settle();
    }

    /** Runs the looper for half a second, as the user looks at the screen. */
    static void settle() {
        // The condition ignores the screen's state and turns true only once half a second of wall
        // time has passed, so waitFor keeps the looper running that long.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }


    static NewSongActivity launch() {
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // real launch does.
        return Robolectric.buildActivity(NewSongActivity.class).setup().get();
    }

    /** Tab index (0 to 2) of New songs, once its rows are there. */
    static ListView tab(NewSongActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pager keeps the current page and its neighbours built, so only a tab further away
        // must be selected before its list exists. For example, from tab 0, tab 1 is already built
        // and tab 2 is selected first.
        if (index > pager.getCurrentItem() + 1) {
            pager.setCurrentItem(index);
        }
        ListView[] found = {null};
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.song_list);
                // Matches the list by its adapter's playlist name rather than by child order,
                // since the pager's children need not be in tab order. It also waits for rows, so
                // a list that is still loading is not returned.
                if (("NEW_SONG_" + index).equals(((SongAdapter) list.getAdapter()).getPlaylistName())
                        && list.getCount() > 0) {
                    found[0] = list;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Picks a drawer item and opens the screen it starts, as the system would. */
    static Activity drawerTo(Activity from, int itemId) {
        drawer(from, itemId);
        return open(from);
    }

    static void drawer(Activity activity, int itemId) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Starts the activity that from asked for last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from) {
        // Robolectric records the intent instead of starting the activity. This takes one recorded
        // intent and builds that activity with it, so the new screen gets the same extras.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The row of the list showing position pos, laid out as on screen. */
    static View row(AbsListView list, int pos) {
        // populateItems makes the list lay out its children inside the test. getChildAt counts
        // from the first visible row, so pos must be on screen; for example, with first visible
        // row 3, pos 5 gives child 2.
        shadowOf(list).populateItems();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of view id in every row of the list. */
    static List<String> texts(AbsListView list, int id) {
        List<String> out = new ArrayList<>();
        // Only laid-out rows are read, so rows scrolled off screen are not in the result.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), id));
        }
        return out;
    }

    /** Types into the toolbar's search box. */
    static void typeSearch(Activity activity, String text) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The box is expanded first so that it shows and accepts text. submit false sets the query
        // without submitting it, as typing does.
        searchView.setIconified(false);
        searchView.setQuery(text, false);
    }

    /** Taps item pos of the latest list dialog (a MaterialDialog). */
    static void chooseItem(int pos) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView items = (RecyclerView) dialog.findViewById(R.id.md_contentRecyclerView);
        // The dialog's rows appear only after a layout pass, so this waits until item pos exists
        // before clicking it.
        waitFor(() -> items.getChildCount() > pos);
        items.getChildAt(pos).performClick();
    }

    /** Runs action, then the looper until every adapter reports a change. */
    static boolean changes(Runnable action, Adapter... adapters) {
        boolean[] changed = new boolean[adapters.length];
        DataSetObserver[] observers = new DataSetObserver[adapters.length];
        for (int i = 0; i < adapters.length; i++) {
            // A copy of i fixed for this observer, because an inner class can capture only
            // effectively final values.
            int each = i;
            observers[i] = new DataSetObserver() {
                @Override
                public void onChanged() {
                    changed[each] = true;
                }
            };
            adapters[i].registerDataSetObserver(observers[i]);
        }
        action.run();
        boolean result = waitFor(() -> {
            for (boolean c : changed) {
                if (!c) {
                    return false;
                }
            }
            return true;
        });
        // Unregistered after the wait, whatever its result, so the observers do not outlive this
        // call.
        for (int i = 0; i < adapters.length; i++) {
            adapters[i].unregisterDataSetObserver(observers[i]);
        }
        return result;
    }

    /** The user's pull on the screen's swipe-refresh layout; true once adapter has reloaded. */
    static boolean pulled(Activity screen, Adapter adapter) {
        // Calls the layout's refresh listener by reflection on the private mListener field, as a
        // pull would, without simulating touch.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) screen.findViewById(R.id.swiperefresh);
        return changes(() -> {
            try {
                ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(layout))
                        .onRefresh();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, adapter);
    }

    static String toast() {
        // Text of the newest toast shown in the test, for example isOffline's message.
        return ShadowToast.getTextOfLatestToast();
    }
}
