/*
 * Supplies a base activity that connects shared screen parts to a bound music service: a toolbar
 * and navigation drawer, a floating play button, a bottom player bar, banner and interstitial ads,
 * a search view and an exit dialog. onCreate builds the interstitial, the service connection and
 * the intent filter. onResume then registers the broadcast receiver and binds the service, and
 * onPause undoes both, so the receiver and the binding last only while the activity is in the
 * foreground. Service broadcasts refresh the fab icon and the player bar, hide the bar when the
 * service is destroyed, and pass song changes to handleSongChange. The init helpers look views up
 * by id, so subclasses call them after setting their layout.
 */
package com.k4k.musicoriginal.activities;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.objects.PlayerBarView;
import com.k4k.musicoriginal.utils.MainUtils;
import com.k4k.musicoriginal.utils.NavigationListener;
import com.k4k.musicoriginal.utils.Utils;

import java.util.ArrayList;

/**
 * Subclasses shape its behaviour through the protected flags and by overriding handleSongChange,
 * and song taps from a SongAdapter arrive at onClick.
 */
public class Navigator extends FabCompatActivity implements SongAdapter.OnSongClickListener {

    protected boolean hasDrawer = true;
    /**
     * When true, Back opens a confirmation dialog instead of closing the screen; it starts false,
     * so plain Back handling is the default.
     */
    protected boolean hasConfirmExit = false;
    /**
     * Stays null until initPlayerBar finds a bottom_player view, and every use below checks for
     * null, so screens without a player bar still work.
     */
    protected PlayerBarView playerBarView;
    private Intent musicServiceIntent;
    /**
     * Looked up on the first onResume that finds it and cached after that.
     */
    private ViewGroup noInternetView;

    protected InterstitialAd mInterstitialAd;

    /**
     * Set by the subclass through loadInterstitialAds; the wrapper listener installed in onCreate
     * reads this field at event time, so it can be replaced or left null.
     */
    private AdListener adListener;

    private ServiceConnection serviceConnection;
    /**
     * Holds the service only between onServiceConnected and onServiceDisconnected and is null
     * otherwise.
     */
    private MusicService musicService;

    /**
     * Starts with only the fab-update action; onCreate adds the destroyed and change actions,
     * which runs before onResume registers the receiver, so all three are heard.
     */
    private IntentFilter updateFabFilter = new IntentFilter(MusicService.ACTION_MUSIC_UPDATE_FAB);
    private BroadcastReceiver updateFabBroadCaster = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves all three actions, so the action string picks the branch, and
            // any other action is ignored.
            if (MusicService.ACTION_MUSIC_UPDATE_FAB.equals(intent.getAction())) {
                if (fab != null) {
                    // The is_playing extra defaults to false, so a broadcast without it is treated
                    // as not playing.
                    fab.setImageDrawable(Utils.getPlayPauseDrawable(context, intent.getBooleanExtra("is_playing", false)));
                }
                if (playerBarView != null) {
                    playerBarView.refreshStatus();
                }
            } else if (MusicService.ACTION_MUSIC_SERVICE_DESTROYED.equals(intent.getAction())) {
                if (playerBarView != null) {
                    // GONE also removes the bar from layout; onClick sets it VISIBLE again when a
                    // song is picked.
                    playerBarView.setVisibility(View.GONE);
                }
            } else if (MusicService.ACTION_MUSIC_CHANGE.equals(intent.getAction())) {
                if (playerBarView != null) {
                    // Position defaults to -1 when the extra is absent, so overrides of
                    // handleSongChange must cope with a missing index.
                    handleSongChange(intent.getParcelableExtra("song"), intent.getIntExtra("position", -1));
                }
            }
        }
    };

    protected void initPlayerBar(){
        initPlayerBar(false);
    }

    /**
     * The local flag is captured by the click listener and passed to NowPlayingActivity, and the
     * no-argument overload passes false.
     */
    protected void initPlayerBar(final boolean local){
        playerBarView = (PlayerBarView) findViewById(R.id.bottom_player);
        if(playerBarView != null){
            playerBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NowPlayingActivity.startThisActivity(view.getContext(), local);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
        // A single wrapper is installed here and forwards each event only when adListener is
        // non-null, so the ad object never needs a new listener.
        mInterstitialAd.setAdListener(new AdListener(){

            @Override
            public void onAdClosed() {
                if(adListener != null){
                    adListener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if(adListener != null){
                    adListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdLeftApplication() {
                if(adListener != null){
                    adListener.onAdLeftApplication();
                }
            }

            @Override
            public void onAdOpened() {
                if(adListener != null){
                    adListener.onAdOpened();
                }
            }

            @Override
            public void onAdLoaded() {
                if(adListener != null){
                    adListener.onAdLoaded();
                }
            }
        });

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder must be a MusicService.MusicBinder, or this cast throws
                // ClassCastException.
                MusicService.MusicBinder musicBinder = (MusicService.MusicBinder) iBinder;
                musicService = musicBinder.getService();
                if (fab != null) {
                    // Matches the fab icon to the current playback state as soon as the binding
                    // completes, without waiting for a broadcast.
                    fab.setImageDrawable(Utils.getPlayPauseDrawable(getBaseContext(), musicService.isPng()));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                musicService = null;
            }
        };
        // Kept in a field so that onResume binds with the same connection that onPause later
        // unbinds.
        musicServiceIntent = new Intent(this, MusicService.class);

        updateFabFilter.addAction(MusicService.ACTION_MUSIC_SERVICE_DESTROYED);
        updateFabFilter.addAction(MusicService.ACTION_MUSIC_CHANGE);
    }

    /**
     * Builds a fresh default request on each call; the outcome reaches the subclass through the
     * forwarding listener.
     */
    protected void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    protected void loadAds() {
        // Screens without an ads view skip the banner request.
        AdView mAdView = (AdView) findViewById(R.id.ads);
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * The listener is stored before the request is sent, so the load callbacks find it.
     */
    protected void loadInterstitialAds(AdListener adListener) {
        this.adListener = adListener;
        requestNewInterstitial();
    }

    /**
     * Hook for subclasses; the base version ignores song-change broadcasts.
     */
    protected void handleSongChange(Parcelable object, int position){

    }

    /**
     * The navigation view is always looked up by nav_view whatever ids are passed, and the drawer
     * handed to NavigationListener may be null when drawer_id does not resolve. Passing an id that
     * is not in that menu leaves no item checked.
     */
    protected void initNavigator(int drawer_id, int toolbar_id, Context context, int nav_id) {
        Toolbar toolbar = (Toolbar) findViewById(toolbar_id);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(drawer_id);
        if (drawer != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
            );
            drawer.setDrawerListener(toggle);
            // Aligns the toggle icon with the drawer's current open or closed state once the
            // toggle is attached.
            toggle.syncState();
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            MenuItem menuItem = navigationView.getMenu().findItem(nav_id);
            if(menuItem != null){
                menuItem.setChecked(true);
            }
            navigationView.setNavigationItemSelectedListener(new NavigationListener(drawer, context));
        }
    }

    protected void initToolbar(){
        initToolbar(R.id.toolbar);
    }

    protected void initToolbar(int toolbar_id){

        Toolbar toolbar = (Toolbar) findViewById(toolbar_id);
        setSupportActionBar(toolbar);
    }

    /**
     * Returns null when the id is absent, so callers must check; the local variable shadows the
     * inherited fab field, which this method leaves unchanged.
     */
    protected FloatingActionButton initFabButton(int fab_button_id){
        FloatingActionButton fab = (FloatingActionButton) findViewById(fab_button_id);
        if(fab != null){
            fab.setClickable(true);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NowPlayingActivity.startThisActivity(view.getContext());
                }
            });
        }
        return fab;
    }

    protected void requestFocusBox(int search_box_id){
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered and bound on every resume and released in onPause; BIND_AUTO_CREATE creates
        // the service if it is not running.
        registerReceiver(updateFabBroadCaster, updateFabFilter);
        bindService(musicServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        if (playerBarView != null) {
            // Reverses the paused flag set in onPause, then redraws the bar for the service's
            // current state.
            playerBarView.setPaused(false);
            playerBarView.refreshStatus();
            playerBarView.loadImage(false);
        }
        if (noInternetView == null) {
            noInternetView = (ViewGroup) findViewById(R.id.noInternet);
        }
        // Connectivity is checked on each resume, so the offline view tracks network changes
        // between visits.
        if(!MainUtils.isOnline()){
            if (noInternetView != null){
                noInternetView.setVisibility(View.VISIBLE);

            }
        }else{
            if (noInternetView != null){
                noInternetView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        // Both calls run before super.onPause and depend on the register and bind made in
        // onResume; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        unregisterReceiver(updateFabBroadCaster);
        unbindService(serviceConnection);
        if (playerBarView != null) {
            playerBarView.setPaused(true);
        }
        super.onPause();
    }

    @Override
    public void onStop(MusicEvent musicEvent) {
        super.onStop(musicEvent);
    }

    @Override
    public void onServiceBound(MusicService musicService) {
        super.onServiceBound(musicService);
        if (playerBarView != null) {
            playerBarView.setMusicService(musicService);
        }
    }

    /**
     * Replaces the service's queue with songList, selects songList.get(pos) and sets the playlist
     * name, and playback starts only when playNow is true. For example, pos 2 with playNow false
     * cues the third song without playing it. A tap is dropped when the progress helper has no
     * service yet.
     */
    @Override
    public void onClick(Context context, ArrayList<KhmerSong> songList, String playlistName, int pos,
            boolean playNow, Artist artist, boolean isLocal){
        if (khmerMusicProgress.getMusicService() != null) {
            if (playerBarView != null) {
                playerBarView.setVisibility(View.VISIBLE);
                playerBarView.loadingStatus(true);
            }
            khmerMusicProgress.getMusicService().songList = songList;
            // pos must be a valid index into songList, or get throws IndexOutOfBoundsException.
            khmerMusicProgress.getMusicService().setSong(songList.get(pos));
            khmerMusicProgress.getMusicService().setPlaylistName(playlistName);
            if (playNow) {
                khmerMusicProgress.getMusicService().playSong();
            }
        }
    }

    /**
     * Expects the menu to hold an action_search item whose action view is a SearchView; the
     * searchable info is taken from this activity's own component.
     */
    protected SearchView initSearchView(Menu menu, SearchView.OnQueryTextListener on_listener){
        SearchManager searchManager =  (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =  (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(on_listener);
        return searchView;
    }

    @Override
    public void onBackPressed() {
        // With confirmation on, Back only shows the dialog and never calls super, so the activity
        // stays open until Yes is chosen.
        if(hasConfirmExit == true){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Exit Khmer Song");
            alert.setIcon(R.drawable.ic_launcher);
            alert.setMessage("Are You Sure To Exit?");
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Broadcasts the quit action before finishing, so the music service is told to
                    // quit as well as the screen closing.
                    Intent closeIntent = new Intent(MusicService.ACTION_QUIT);
                    sendBroadcast(closeIntent);
                    finish();
                }

            });

            alert.setNegativeButton("Rate App", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The package name builds the store link, and the market scheme needs an
                    // installed app that handles it.
                    String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        // No store app installed; fall back to the web page
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://play.google.com/store/apps/details?id="
                                        + appPackageName)));
                    }
                }
            });
            alert.show();
        }else {
            // Without confirmation, standard Back handling applies.
            super.onBackPressed();
        }
    }
}
