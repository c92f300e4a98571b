package com.k4k.musicoriginal;

import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.k4k.musicoriginal.activities.NewSongActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BrowseTest extends HostTest {

    private ListView firstTab(NewSongActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return pager.getChildCount() > 0 ? (ListView) pager.getChildAt(0).findViewById(R.id.song_list) : null;
    }

    @Test
    public void newSongsListsTheNewSongs() {
        NewSongActivity a = Robolectric.buildActivity(NewSongActivity.class).setup().get();
        assertTrue(waitFor(() -> firstTab(a) != null && firstTab(a).getAdapter().getCount() == 5));
    }

    @Test
    public void newSongsAgain() {
        NewSongActivity a = Robolectric.buildActivity(NewSongActivity.class).setup().get();
        assertTrue(waitFor(() -> firstTab(a) != null && firstTab(a).getAdapter().getCount() == 5));
    }
}
