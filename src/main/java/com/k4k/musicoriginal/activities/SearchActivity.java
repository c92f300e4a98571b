/*
 * Searches songs as the user types, waiting for a pause before querying. Each text change or
 * submit shows the loading bar and restarts a 500 ms Timer; when it fires, the task switches to
 * the UI thread and calls ParseDBInterface.search, which fills foundSongs, the list shared with
 * the SearchAdapter. The search callbacks hide the loading bar and, on success, refresh the
 * adapter. The header view is static so setFoundSong can update the result count without an
 * instance.
 */
package com.k4k.musicoriginal.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.adapters.SearchAdapter;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.utils.IndexListView;
import com.k4k.musicoriginal.utils.MainUtils;
import com.k4k.musicoriginal.utils.ParseDBInterface;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends Navigator implements SearchView.OnQueryTextListener {

    public static String oldSequence;
    private SearchAdapter songAdt;
    private ArrayList<KhmerSong> foundSongs = new ArrayList<>();
    private ProgressBar loadingBar;
    /**
     * Static for setFoundSong; it holds the header of the latest created screen.
     */
    private static TextView headFoundSong;
    private Context sContext;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        hasConfirmExit = true;
        loadAds();
        if(hasDrawer) {
            initNavigator(R.id.drawer_layout, R.id.toolbar, this, R.id.nav_search);
        } else {
            initToolbar();
        }
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.action_search_song);
        }

        sContext = this;
        headFoundSong = (TextView) findViewById(R.id.search_header_text);
        songAdt = new SearchAdapter(sContext);
        songAdt.setSongList(foundSongs);
        // "Search" labels both the adapter and khmerMusicProgress, naming this result list as a
        // playlist.
        songAdt.setPlaylistName("Search");
        khmerMusicProgress.setPlaylistName("Search");
        khmerMusicProgress.setSongAdt(songAdt);
        IndexListView songListView = (IndexListView) findViewById(R.id.search_song_list);
        songListView.setAdapter(songAdt);
        loadingBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The loading bar starts hidden until the first query.
        loadingState(false);
        initPlayerBar();
        songAdt.setOnSongClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_activity, menu);
        // The shared search view setup registers this activity as its query listener.
        initSearchView(menu, this);
        return true;
    }

    private void search(CharSequence cs) {
        // foundSongs and songAdt are passed in so the search fills them directly; the callback
        // only refreshes the view and ignores its songs argument.
        ParseDBInterface.search(cs, foundSongs, songAdt, sContext, new ParseDBInterface.OnSearchListener() {
            @Override
            public void onSearchDone(ArrayList<KhmerSong> songs) {
                loadingState(false);
                if(songAdt != null) {
                    songAdt.notifyDataSetChanged();
                }
            }

            @Override
            public void onSearchError() {
                loadingState(false);
            }
        });
    }

    public void loadingState(boolean isShow) {
        if (isShow) {
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Requires onCreate to have run; n is converted by MainUtils.transformToKhmerNumber and
     * inserted between the fixed header texts.
     */
    public static void setFoundSong(int n) {
        headFoundSong.setText("\u179a\u1780\u1783\u17be\u1789\u1785\u17c6\u1793\u17bd\u1793\u00a0 " + MainUtils.transformToKhmerNumber(n) + " \u1794\u1791");
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit goes through the same delay as typing; returning true marks the event handled.
        delaySearch(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        delaySearch(newText);
        return true;
    }

    @Override
    protected void onDestroy() {
        // A search still waiting for typing to pause does not run on the closed screen.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    // Restarts the timer so the search only runs once typing pauses
    private void delaySearch(String s) {
        // The loading bar appears at once, before the delayed search starts.
        loadingState(true);
        if(timer != null) {
            // Cancelling drops the previous pending search; typing "a" then "ab" within 500 ms
            // runs only one search, for "ab", 500 ms after the last key.
            timer.cancel();
        }
        // A new Timer is needed because a cancelled Timer can no longer schedule tasks.
        timer = new Timer();
        timer.schedule(new MyTimerTask(s), 500);
    }

    private class MyTimerTask extends TimerTask {
        private final CharSequence cs;
        public MyTimerTask(CharSequence s) {
            cs = s;
        }

        @Override
        public void run() {
            // TimerTask runs on the Timer's background thread, so the search, which updates views
            // and the adapter, is moved to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    search(cs);
                }
            });
        }
    }
}
