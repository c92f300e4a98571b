/*
 * Shows the songs of one singer, passed as an "Artist" extra, or of all singers when no extra is
 * given, by querying the Parse class "Song" 1000 rows at a time into songList for the SongAdapter
 * to show and filter. A full load runs from onCreate and on swipe refresh, and further pages load
 * on reaching the bottom until a short page marks the end. The activity binds to MusicService in
 * onResume and unbinds in onPause, receiving song events while bound. The playing song is
 * highlighted only when the service's playlist name equals playListName.
 */
package com.k4k.musicoriginal.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.utils.IndexListView;
import com.k4k.musicoriginal.utils.MainUtils;
import com.k4k.musicoriginal.utils.ScrollBottomReach;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class SongListActivity extends Navigator implements MusicService.KhmerMusicListener, SearchView.OnQueryTextListener {

    private IndexListView indexListView;
    private SongAdapter adapter;
    private Artist artist;

    /**
     * True while a query is in flight; getSongFromParse starts no new query until the callback
     * clears it.
     */
    private boolean isLoading;

    /**
     * This screen's own songs, so a load still pending for an earlier singer's screen does not
     * add to them; the paging skip is taken from its size.
     */
    private ArrayList<KhmerSong> songList = new ArrayList<>();

    public static ArrayList<FloatingActionButton> fabs = new ArrayList<>();

    private ServiceConnection serviceConnection;
    private boolean musicBound;

    private Intent playIntent;

    /**
     * Index of the song last known to be playing from this playlist; -1 until the service reports
     * one, so the first reported position always counts as a change.
     */
    private int oldPosition = -1;
    /**
     * "SongListActivity" unless an Artist extra replaces it with the singer's object id; the
     * service's playlist name is compared with it before any highlight.
     */
    private String playListName = getClass().getSimpleName();
    private boolean songChanged = false;

    /**
     * Set once a page comes back with fewer than 1000 rows; bottom-reach loads are then skipped
     * until a refresh resets it.
     */
    private boolean allLoaded = false;

    private InterstitialAd mInterstitialAd;
    private SongListActivity nContext;
    private ProgressDialog barProgressDialog;
    private ParseQuery<ParseObject> query;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private MusicService musicSrv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        hasConfirmExit = false;
        nContext = this;
        AdView mAdView = (AdView) findViewById(R.id.ads);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }


        // The adapter is handed songList, which the query callback fills before calling
        // notifyDataSetChanged.
        adapter = new SongAdapter(this);
        adapter.setHideSinger(true);
        adapter.setSongList(songList);
        adapter.setOnSongClickListener(this);

        query = ParseQuery.getQuery("Song");

        // With the extra, the singer's object id becomes the playlist name for both the adapter
        // and the player progress; without it songs of every singer are loaded and playListName
        // keeps its default.
        if (getIntent().hasExtra("Artist")) {
            artist = getIntent().getParcelableExtra("Artist");
            playListName = artist.getObjectId();
            if (mActionBar != null) {
                mActionBar.setTitle(artist.getArtistName());
            }

            if (artist != null) {
                adapter.setArtist(artist);
            }
            khmerMusicProgress.setPlaylistName(playListName);
        }
        adapter.setPlaylistName(playListName);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            getSongFromParse(SongListActivity.this, true);
                        }

                    }
            );
        }

        indexListView = (IndexListView) findViewById(R.id.song_list);

        if (indexListView != null) {
            indexListView.setAdapter(adapter);
            indexListView.setFastScrollEnabled(true);
            indexListView.setFastScrollAlwaysVisible(true);

            indexListView.setScrollBottomReach(new ScrollBottomReach() {
                @Override
                public void onScrollBottomReach() {
                    getSongFromParse(nContext, false);
                }
            });
        }

        // onCreate already runs on the UI thread, so runOnUiThread runs this at once, starting the
        // first full load with the spinner shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRefreshing(true);
                getSongFromParse(nContext, true);
            }
        });

        serviceConnection = bindMusicService();
        initPlayerBar();
    }

    /**
     * isClear resets the end marker and empties the adapter's list for a fresh start, while a
     * bottom-reach call shows a "Loading more" dialog and does nothing once allLoaded is set. The
     * skip equals songList's size, so with 1000 songs held the next call asks for rows 1000 to
     * 1999. Calls made while a query runs or while offline are dropped.
     */
    private void getSongFromParse(Context context, boolean isClear) {
        if (isLoading == false && isOffline() == false) {
            if (isClear) {
                allLoaded = false;
            }

            if (allLoaded == false) {
                if (isClear) {
                    adapter.songsList.clear();
                } else {
                    barProgressDialog = new ProgressDialog(context);
                    barProgressDialog.setMessage("Loading more");
                    barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    barProgressDialog.show();
                }

                isLoading = true;

                ParseQuery<ParseObject> songQuery = ParseQuery.getQuery("Song");
                // Without an Artist extra the songs of every singer are listed.
                if (artist != null) {
                    // Matches songs whose "singer" pointer refers to the Singer row with this
                    // artist's object id.
                    ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("Singer");
                    innerQuery.whereEqualTo("objectId", artist.getObjectId());
                    songQuery.whereMatchesQuery("singer", innerQuery);
                }
                songQuery.setSkip(songList.size());
                songQuery.setLimit(1000);

                // isOffline is checked a second time here; when it reports offline it also stops
                // the spinner and shows a toast, and the query reads songs pinned earlier instead
                // of the server.
                if (isOffline()) {
                    songQuery.fromLocalDatastore();
                }

                songQuery.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> songs, ParseException e) {
                        isLoading = false;
                        // The dialog exists only for bottom-reach loads; it is dismissed and
                        // dropped whatever the outcome.
                        if (barProgressDialog != null) {
                            barProgressDialog.dismiss();
                            barProgressDialog = null;
                        }
                        if (e == null) {
                            int i = 0;
                            for (ParseObject song : songs) {
                                if (i == 0) {
                                    for (String key : song.keySet()) {
                                        Log.e("SongListActivity", key + ":" + song.get(key));
                                    }
                                    i++;
                                }
                                KhmerSong temp = getSong(song, artist);
                                songList.add(temp);
                                // Each fetched song is pinned to the local datastore, which is
                                // what an offline query reads.
                                song.pinInBackground();
                            }

                            // A page of exactly 1000 rows may have more after it, so only a
                            // shorter page, such as 640 rows, marks the end.
                            if (songs.size() < 1000) {
                                allLoaded = true;
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(StarterApplication.CONTEXT, "Problem occur while loading!", Toast.LENGTH_SHORT).show();
                        }

                        setRefreshing(false);

                        // songChanged is set in onServiceConnected when the service plays this
                        // playlist at another index; the highlight waits until a load reaches
                        // that index.
                        if (songChanged && adapter.songsList.size() > oldPosition){
                            adapter.highlightPos(adapter.songsList.get(oldPosition));
                            adapter.notifyDataSetChanged();
                            songChanged = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * When MainUtils.isOnline() reports no connection this also stops the spinner and shows a
     * toast before returning true, so callers need do neither.
     */
    protected boolean isOffline() {
        if (!MainUtils.isOnline()) {
            setRefreshing(false);
            Toast.makeText(this, "No proper internet connection!", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Posting with zero delay queues the change on the view's message queue, so it runs after the
     * work already running on the UI thread rather than immediately. mSwipeRefreshLayout must be
     * set before any call, as it is used without a null check.
     */
    protected void setRefreshing(final boolean refreshing) {
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(refreshing);
            }
        }, 0);
    }

    /**
     * The singer name comes from the passed artist when there is one, otherwise from the song's
     * "singer" pointer, and stays "unknown" if reading that pointer throws, as when it is null.
     */
    private KhmerSong getSong(ParseObject song, Artist artistInfo) {
        String singerName = "unknown";
        String id = song.getObjectId();
        String album = song.getString("album");
        String production = song.getString("production");
        String title = song.getString("title");
        String tempUrl = song.getString("url");
        String url = getUrl(tempUrl);
        int download = song.getInt("download");
        int views = song.getInt("views");
        double duration = song.getDouble("duration");
        double size = song.getDouble("size");
        boolean isNew = song.getBoolean("isNew");

        if (artistInfo == null) {
            ParseObject singer = song.getParseObject("singer");
            try {
                singerName = singer.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            singerName = artistInfo.getArtistName();
        }

        return new KhmerSong(id, album, production, title, url, singerName, download, views, duration, size, isNew, artistInfo);
    }

    // The stored URL is used as is.
    private String getUrl(String tempUrl) {
        return tempUrl;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding on every resume re-adds the listener through onServiceConnected;
        // BIND_AUTO_CREATE creates the service if needed.
        bindService(new Intent(this, MusicService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is removed before unbinding so song events stop reaching a paused screen;
        // musicSrv is null until the first connection.
        if (musicSrv != null) {
            musicSrv.removeKhmerMusicListener(this);
        }
        unbindService(serviceConnection);
    }

    private ServiceConnection bindMusicService() {
        ServiceConnection musicConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
                //get service
                musicSrv = binder.getService();
                musicSrv.addKhmerMusicListener(SongListActivity.this);
                // Only a different index on this same playlist counts; a position from another
                // playlist is ignored so no wrong row is highlighted, and the highlight itself
                // waits for a load through songChanged.
                if (musicSrv.getPlaylistName().equals(playListName) && oldPosition != musicSrv.getSongPos()) {
                    oldPosition = musicSrv.getSongPos();
                    songChanged = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                musicBound = false;
            }
        };
        return musicConnection;
    }

    @Override
    public void onStart(MusicEvent e) {
        // fab is inherited and null-checked; it is made visible when playback starts.
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop(MusicEvent e) {

    }

    @Override
    public void onComplete(MusicEvent e) {
        // Highlights the event's position only for this playlist and only if that index is already
        // loaded, then records it in oldPosition.
        if (musicSrv.getPlaylistName().equals(playListName) && adapter.songsList.size() > e.getPosition()) {
            adapter.highlightPos(adapter.songsList.get(e.getPosition()));
            adapter.notifyDataSetChanged();
            oldPosition = e.getPosition();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_song_list_activity, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit handling; the list is already
        // filtered by onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filter(newText);
        return true;
    }

    @Override
    protected void handleSongChange(Parcelable newSong, int position) {
        super.handleSongChange(newSong, position);
        // Highlights only when the service's current playlist is this one and the position is
        // among the loaded songs.
        if(playListName.equals(khmerMusicProgress.getMusicService().getPlaylistName()) && adapter.songsList.size() > position){
            adapter.highlightPos(adapter.songsList.get(position));
            adapter.notifyDataSetChanged();
        }
    }
}
