/*
 * Runs the favorite-songs screen. onCreate puts a SongImageAdapter over the static songList,
 * attaches it to the indexed list view and the swipe-refresh layout, then loads favorites from the
 * local DB. The static addSongToFavorite and removeFromFavorite change the DB table and the shared
 * list without needing an activity instance, but they use songAdt and fContext, which the latest
 * onCreate sets and onDestroy clears. Text typed into the action bar's SearchView goes straight to
 * the adapter's filter.
 */
package com.k4k.musicoriginal.activities;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.adapters.SongImageAdapter;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.utils.DB;
import com.k4k.musicoriginal.utils.IndexListView;
import com.k4k.musicoriginal.utils.ParseDBInterface;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FavoriteActivity extends Navigator implements SearchView.OnQueryTextListener {

    public static SongAdapter songAdt;
    public static ArrayList<KhmerSong> songList = new ArrayList<KhmerSong>();
    private boolean allLoaded = false;
    private Timer timer;
    public static Context fContext;
    public static ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite);

        hasConfirmExit = true;

        loadAds();

        // hasDrawer picks the layout. With a drawer, this screen's nav item is marked as selected;
        // without one, a plain toolbar is used and an up arrow is added below.
        if(hasDrawer) {
            initNavigator(R.id.drawer_layout, R.id.toolbar, this, R.id.nav_favorite);
        } else {
            initToolbar();
        }

        // These are kept in static fields so the static methods, such as songPicked, can reach the
        // current screen.
        mActionBar = getSupportActionBar();
        fContext = this;

        if(mActionBar != null) {
            mActionBar.setTitle("បទចំរៀងពេញចិត្ត");
            if(!hasDrawer) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // The adapter and khmerMusicProgress get the same "Favorite" playlist name, and the
        // progress helper keeps a reference to this adapter.
        songAdt = new SongImageAdapter(fContext);
        songAdt.setPlaylistName("Favorite");
        khmerMusicProgress.setPlaylistName("Favorite");
        khmerMusicProgress.setSongAdt(songAdt);
        songAdt.setOnSongClickListener(this);

        // init internal player
        initPlayerBar();

        // set song list on adapter
        songAdt.setSongList(songList);

        // get ListView
        final IndexListView songListView = (IndexListView) findViewById(R.id.favorite_list);
        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);


        if (songListView != null) {
            songListView.setAdapter(songAdt);
        }

        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    FavoriteActivity.getListFromDB(mSwipeRefreshLayout);
                }
            });

            // setRefreshing is posted to the view's queue so the spinner is shown after the layout
            // has been attached, not during onCreate.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        // load favorite list
        getListFromDB(mSwipeRefreshLayout);

    }

    @Override
    protected void onDestroy() {
        // The statics let go of this screen, unless a newer one holds them already.
        if (fContext == this) {
            fContext = null;
            mActionBar = null;
            songAdt = null;
        }
        super.onDestroy();
    }

    public static void songPicked(int songIndex, ArrayList<KhmerSong> songList, String playlistName) {
        // This needs fContext from a FavoriteActivity that is still alive; after onDestroy it is
        // null.
        NowPlayingActivity.startThisActivity(fContext, songList, playlistName, songIndex, true);
    }

    public static void addSongToFavorite( KhmerSong song) {

        // The message starts as the failure text. It is replaced only when both DB init and the
        // insert succeed, and a toast is always shown, using the application context.
        String msg = "Song can't be added to favorite";

        if(DB.dbInit(StarterApplication.CONTEXT)) {
            if( DB.dbInsertFavorite(song.getObjectId())) {
                msg = "\"" + song.title + "\" has been added to favorite";
                // The reload passes no refresh layout because the screen may not exist;
                // getListFromDB checks songAdt for null.
                getListFromDB(null);
            }
        }

        Toast.makeText(StarterApplication.CONTEXT, msg, Toast.LENGTH_SHORT).show();
    }

    public static void removeFromFavorite( KhmerSong song) {
        String msg = "Song can't be removed from favorite";

        if(DB.dbInit(StarterApplication.CONTEXT)) {

            if( DB.dbRemoveItemFromTable(DB.TABLE_FAVORITE, DB.OBJECT_ID, song.getObjectId())) {
                msg = "\"" + song.title + "\" has been removed from favorite";
                // List.remove(Object) matches by equals, so the same KhmerSong instance must be
                // passed unless KhmerSong defines equality.
                songList.remove(song);
                if(songAdt != null) songAdt.notifyDataSetChanged();
            }
        }

        Toast.makeText(StarterApplication.CONTEXT, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the favorite object ids from the DB and hands them, with the static songList and
     * adapter, to ParseDBInterface.getSongForList. pullToRefreshView is null when called from
     * addSongToFavorite. If dbInit fails, nothing is loaded.
     */
    private static void getListFromDB(final SwipeRefreshLayout pullToRefreshView) {

        if(DB.dbInit(StarterApplication.CONTEXT)) {

            final ArrayList<String> favList = DB.dbGetFavoriteList();

            ParseDBInterface.getSongForList(favList, songList, songAdt, pullToRefreshView);
            // The null check is needed because onDestroy clears songAdt while the static callers
            // can still run.
            if(songAdt != null) songAdt.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_favorite_activity, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // Links the widget to this activity's searchable configuration, and sends each text
            // change to onQueryTextChange.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow closes the screen, and the item is still passed to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView do its default submit handling, since filtering
        // already happened as the text changed.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        search(newText);

        // Filtering runs on every change, and returning true marks the change as handled.
        return true;
    }

    private void search(CharSequence cs) {

        songAdt.filter(cs);
    }

    /**
     * Carries a search query so it can be run later from a Timer.
     */
    private class MyTimerTask extends TimerTask {

        private final CharSequence cs;

        public MyTimerTask(CharSequence cs) {
            this.cs = cs;
        }

        public void run() {
            // TimerTask.run executes on the Timer's background thread, so the adapter filter is
            // posted back to the UI thread.
            runOnUiThread(new Runnable() {

                public void run() {
                    FavoriteActivity.this.search(cs);
                }
            });
        }
    }

}
