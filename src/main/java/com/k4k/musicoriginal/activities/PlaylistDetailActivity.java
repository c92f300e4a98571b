/*
 * Shows the songs of one locally stored playlist and marks the song the music service is playing
 * from it. onCreate reads the "PlayListId" extra, loads the playlist from DB, resolves each stored
 * song id through DownloadDBController and hands the list to a SongImageAdapter shown in the
 * IndexListView. The playlist title becomes the name given to the adapter and khmerMusicProgress,
 * and it is compared with the service's current playlist name to decide whether playback events
 * concern this screen. The service connection is built in onCreate, bound in onResume and unbound
 * in onPause. The adapter and playlist are static, so removeFromPlaylist works on whatever
 * playlist the latest onCreate loaded.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.adapters.SongImageAdapter;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.objects.Playlist;
import com.k4k.musicoriginal.utils.DB;
import com.k4k.musicoriginal.utils.DownloadDBController;
import com.k4k.musicoriginal.utils.IndexListView;
import com.k4k.musicoriginal.utils.MainUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;

public class PlaylistDetailActivity extends Navigator implements MusicService.KhmerMusicListener, SearchView.OnQueryTextListener {
    private ArrayList<KhmerSong> songList = new ArrayList<>();
    /**
     * Static so the static removeFromPlaylist can reach it; each onCreate replaces it with a new
     * adapter.
     */
    private static SongAdapter adapter;
    private ParseQuery<ParseObject> query;
    /**
     * Static for removeFromPlaylist; reset to null in onCreate whenever the extra is present, then
     * set only when the lookup succeeds.
     */
    private static Playlist playlist;
    /**
     * -1 means no service position has been recorded yet, so the first matching connection always
     * counts as a change.
     */
    private int oldPosition = -1;
    private IndexListView indexListView;
    /**
     * Falls back to the class's simple name when no playlist is found, so the adapter and service
     * comparisons still get a non-null name.
     */
    private String playListName = getClass().getSimpleName();
    private MusicService musicSrv;
    private Intent playIntent;
    private boolean musicBound;
    private ServiceConnection serviceConnection;
    public static ArrayList<FloatingActionButton> fabs = new ArrayList<>();
    private ProgressDialog barProgressDialog;
    private boolean isLoading;
    private boolean songChanged = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private PlaylistDetailActivity nContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        hasConfirmExit = false;
        loadAds();
        nContext = this;
        // init toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // init adapter
        adapter = new SongImageAdapter(this);
        adapter.setHideSinger(true);
        adapter.setSongList(songList);

        khmerMusicProgress.setSongAdt(adapter);
        query = ParseQuery.getQuery("Song");

        // Without the extra, the list stays empty and khmerMusicProgress keeps its previous
        // playlist name.
        if (getIntent().hasExtra("PlayListId")) {
            int playlistId = getIntent().getIntExtra("PlayListId", 0);
            playlist = null;
            // The default of 0 makes a missing or non-positive id skip the database lookup and
            // leave playlist null.
            if (playlistId > 0) {
                // The lookup runs only if DB.dbInit succeeds; otherwise the screen shows an empty
                // list under the fallback name.
                if (DB.dbInit(StarterApplication.CONTEXT)) {
                    playlist = DB.dbGetPlaylistById(playlistId);
                }
            }
            if (playlist != null) {
                playListName = playlist.getTitle();
            }
            if (mActionBar != null && playlist != null) {
                mActionBar.setTitle(playlist.getTitle());
            }
            if (playlist != null) {
                DownloadDBController dbController = new DownloadDBController();

                // Ids that getSongByObjectId cannot resolve are skipped, so the list can be
                // shorter than the playlist's stored ids.
                for (String id : playlist.getSongList()) {
                    KhmerSong song = dbController.getSongByObjectId(id);
                    if (song != null)
                        songList.add(song);
                }
            }
            khmerMusicProgress.setPlaylistName(playListName);
        }
        // Set outside the extra branch so the adapter gets a name even when no playlist was
        // loaded.
        adapter.setPlaylistName(playListName);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh only stops the spinner; nothing is reloaded.
                    setRefreshing(false);
                }
            });
        }
        indexListView = (IndexListView) findViewById(R.id.song_list);
        if (indexListView != null) {
            indexListView.setAdapter(adapter);
            indexListView.setFastScrollEnabled(true);
            indexListView.setFastScrollAlwaysVisible(true);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        // init music service
        serviceConnection = bindMusicService();
        initPlayerBar(true);
        adapter.setOnSongClickListener(PlaylistDetailActivity.this);
    } //onCreate

    /**
     * Returns true when MainUtils.isOnline reports no connection, and in that case also stops the
     * refresh spinner and shows a toast.
     */
    protected boolean isOffline() {
        boolean hasNoInternet = false;
        if (!MainUtils.isOnline()) {
            setRefreshing(false);
            Toast.makeText(this, "No proper internet connection!", Toast.LENGTH_SHORT).show();
            hasNoInternet = true;
        }
        return hasNoInternet;
    }

    protected void setRefreshing(final boolean b) {
        // Posting with zero delay queues the change on the layout's message queue instead of
        // applying it inside the caller.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(b);
            }
        }, 0);
    }

    /**
     * Builds a KhmerSong from a Parse "Song" object; the singer name comes from art when given,
     * otherwise from the object's "singer" pointer, and stays "unknown" if reading that pointer
     * throws.
     */
    private KhmerSong getSong(ParseObject s, Artist art) {
        String singerName = "unknown";
        String objectId = s.getObjectId();
        String album = s.getString("album");
        String production = s.getString("production");
        String title = s.getString("title");
        String url = getUrl(s.getString("url"));
        int download = s.getInt("download");
        int views = s.getInt("views");
        double duration = s.getDouble("duration");
        double size = s.getDouble("size");
        boolean isNew = s.getBoolean("isNew");

        if (art == null) {
            ParseObject singer = s.getParseObject("singer");
            try {
                singerName = singer.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            singerName = art.getArtistName();
        }

        return new KhmerSong(objectId, album, production, title, url, singerName, download, views, duration, size, isNew);
    }

    /**
     * Returns the stored url unchanged.
     */
    private String getUrl(String url) {
        return url;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE starts the service if it is not already running, so the connection
        // callback fires after each resume.
        bindService(new Intent(this, MusicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is removed before unbinding so no events reach the paused screen. Before
        // the service connects there is none.
        if (musicSrv != null) musicSrv.removeKhmerMusicListener(this);
        // Pairs with the bind in onResume so each resume and pause leaves one binding at most.
        unbindService(serviceConnection);
    }

    private ServiceConnection bindMusicService() {
        ServiceConnection musicConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
                //get service
                musicSrv = binder.getService();
                musicSrv.addKhmerMusicListener(PlaylistDetailActivity.this);
                // Acts only when the service is playing this playlist by name and its position
                // differs from the last one seen; for example oldPosition -1 and service position
                // 3 store 3 and set songChanged.
                if (musicSrv.getPlaylistName().equals(playListName) && oldPosition != musicSrv.getSongPos()) {
                    oldPosition = musicSrv.getSongPos();
                    songChanged = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The only place musicBound is written.
                musicBound = false;
            }
        };
        return musicConnection;
    }

    @Override
    public void onStart(MusicEvent e) {
        if (fab != null) fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop(MusicEvent e) {

    }

    @Override
    public void onComplete(MusicEvent e) {
        // The event's position indexes the adapter's songsList, so it must lie inside that list's
        // current bounds.
        if (musicSrv.getPlaylistName().equals(playListName)) {
            adapter.highlightPos(adapter.songsList.get(e.getPosition()));
            adapter.notifyDataSetChanged();
            oldPosition = e.getPosition();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up arrow just closes this screen, returning to whatever launched it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_song_list_activity, menu);
        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
            // Each keystroke goes to onQueryTextChange, which filters the adapter in place.
            searchView.setOnQueryTextListener(this);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView itself.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filter(newText);
        return true;
    }

    public static void removeFromPlaylist(KhmerSong song) {
        // The message starts as the failure text and is replaced only when the database removal
        // succeeds.
        String message = "\"" + song.getTitle() + "\" can't be removed from \"" + playlist.getTitle() + "\"";
        if (DB.dbInit(StarterApplication.CONTEXT)) {
            // The track is identified by the song's object id and the playlist id turned into a
            // string.
            if (DB.dbRemoveItemFromTrack(song.getObjectId(), playlist.getId() + "")) {
                message = "\"" + song.getTitle() + "\" has been removed from \"" + playlist.getTitle() + "\"";
                // Removes from the adapter's own songsList, then refreshes the list view; the
                // toast uses the application context so it needs no activity instance.
                adapter.songsList.remove(song);
                adapter.notifyDataSetChanged();
            }
        }
        Toast.makeText(StarterApplication.CONTEXT, message, Toast.LENGTH_SHORT).show();
    }
}
