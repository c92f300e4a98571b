/*
 * Builds the launcher through Robolectric, then idles the main looper every 100 ms until the
 * pager's first page has a song list with rows or 30 seconds pass. It then prints the action-bar
 * title, the first page title and each row of that list.
 */
package com.k4k.musicoriginal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.k4k.musicoriginal.activities.NewSongActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (not a test: it asserts nothing and the test
 * run leaves it out). Opens the launcher screen, NewSongActivity, through the manifest's
 * Application, against the Parse server of stubs/parse-server, and prints what its first tab
 * lists. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        NewSongActivity activity = Robolectric.buildActivity(NewSongActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        ListView firstTab = null;
        // A wall-clock deadline, since the server answers on other threads while the test thread
        // sleeps.
        long end = System.currentTimeMillis() + 30000;
        // The host's part: run the main looper while the server's answer is on its way.
        while (System.currentTimeMillis() < end
                && (firstTab == null || firstTab.getAdapter() == null || firstTab.getAdapter().isEmpty())) {
            shadowOf(Looper.getMainLooper()).idle();
            // The pager's first child is taken as the first tab's page; a page without
            // R.id.song_list leaves firstTab null and the loop keeps waiting.
            firstTab = pager.getChildCount() > 0 ? (ListView) pager.getChildAt(0).findViewById(R.id.song_list) : null;
            Thread.sleep(100);
        }
        System.out.println(activity.getSupportActionBar().getTitle() + ": "
                + pager.getAdapter().getPageTitle(0));
        // If the wait timed out with no list, firstTab stays null and only the header line is
        // printed.
        for (int i = 0; firstTab != null && i < firstTab.getAdapter().getCount(); i++) {
            System.out.println("  " + firstTab.getAdapter().getItem(i));
        }
    }
}
