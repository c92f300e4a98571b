/*
 * Shows new songs in three swipeable tabs. Each tab is a fragment that pages records from the
 * Parse "Song" class into one of three adapters kept in a static list, so fetched songs outlive
 * the activity instance. The search box broadcasts every keystroke and every submit, and each
 * resumed fragment stores the text and reloads its tab from the start with a case-insensitive
 * title match. A loading flag keeps one fetch per tab at a time, and a short page marks the tab
 * finished in a shared flag list. An interstitial ad is shown at most once per two minutes across
 * instances.
 */
package com.k4k.musicoriginal.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.adapters.SongImageAdapter;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.utils.IndexListView;
import com.k4k.musicoriginal.utils.NavigationListener;
import com.k4k.musicoriginal.utils.ScrollBottomReach;
import com.k4k.musicoriginal.utils.SectionsPagerAdapter;
import com.k4k.musicoriginal.utils.UiUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NewSongActivity extends Navigator implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Index of the tab the pager last settled on, updated by the page-change listener below.
     */
    private int selectedPage;
    /**
     * One adapter per tab, indexed by page minus one. Being static, the songs already fetched
     * survive when the activity is recreated, and each new instance rebinds the adapters to itself
     * in onCreate.
     */
    private static ArrayList<SongImageAdapter> adapters;
    /**
     * Per-tab "no more pages" flags shared by all fragments and read at index page minus one; true
     * means the last fetch for that tab returned fewer than 100 songs.
     */
    private static List<Boolean> loadStates = new ArrayList<>();
    /**
     * created is set true at the end of onCreate and back to false once an ad is requested; shown
     * and paused are set when the ad is closed.
     */
    private boolean created = false, shown = false, paused = false;
    public static long createdTime = 0; // time the interstitial ad was last requested or closed

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasConfirmExit = true;

        // Only the first instance in the process builds the three adapters; later instances reuse
        // them with their song lists intact.
        if (adapters == null) {
            adapters = new ArrayList<>();
            loadStates = new ArrayList<>();

            // initialize adapters
            for (int i = 0; i < 3; i++) {
                SongImageAdapter songAdapter = new SongImageAdapter(this);
                adapters.add(songAdapter);
            }
            loadStates.add(false);
        }
        // Adapters built by an earlier instance still refer to that instance, so context and click
        // listener are reassigned on every create.
        for (SongImageAdapter songAdapter : adapters) {
            songAdapter.setContext(this);
            songAdapter.setOnSongClickListener(NewSongActivity.this);
        }
        setContentView(R.layout.activity_new_song);
        loadAds();

        final ProgressDialog loading = new ProgressDialog(this);
        loading.setTitle("Loading");
        loading.setMessage("Wait for song loading...");
        loading.setCanceledOnTouchOutside(false);

        if (hasDrawer)
            initNavigator(R.id.drawer_layout, R.id.toolbar, this, R.id.nav_view);
        else
            initToolbar();

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null)
            mActionBar.setTitle("បទចំរៀងថ្មី");

        SectionsPagerAdapter mSectionsPagerAdapter = null;
        // If the pager adapter cannot be built, the exception is only printed and null is passed
        // to the pager below.
        try {
            mSectionsPagerAdapter = new SectionsPagerAdapter(
                    getFragmentManager(), PlaceholderFragment.class,
                    new String[]{getString(R.string.new_song_title_section1),
                            getString(R.string.new_song_title_section2),
                            getString(R.string.new_song_title_section3)
                    }, adapters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        if (mViewPager != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager
                    .addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            selectedPage = position;
                        }
                    });
        }


        initPlayerBar();
        created = true;
        loadInterstitialAdsIfNeeded();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_with_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The search view takes this activity's searchable configuration, and its text events
        // arrive in onQueryTextSubmit and onQueryTextChange below.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_about) {

            // Shows the about layout in a dialog and consumes the click, so super never sees it.
            new MaterialDialog.Builder(this)
                    .customView(R.layout.about_dialog, false)
                    .negativeText("Dismiss")
                    .show();
            return true;
        } else if (id == android.R.id.home && !hasDrawer) {
            // Without a drawer, home acts as back; the method still falls through to super
            // afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Broadcast the submitted search query to the song list fragments
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Every resumed PlaceholderFragment receives this and reloads its own tab from the first
        // page with the submitted text.
        Intent i = new Intent("com.camant.android.SEARCH_NEW_SONGS_TEXT_SUBMIT");
        i.putExtra("query", s);
        sendBroadcast(i);
        // The keyboard is hidden only on submit; typing leaves it open.
        UiUtils.hideKeyboard(NewSongActivity.this);
        return true;
    }

    /**
     * Update the list based on new changes
     */
    @Override
    public boolean onQueryTextChange(String s) {
        // Sent on every keystroke; a fragment that is already loading loads the newest text once
        // its running query ends.
        Intent i = new Intent("com.camant.android.SEARCH_NEW_SONGS_TEXT_CHANGE");
        i.putExtra("query", s);
        sendBroadcast(i);
        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Fragment that show the list songs, each tab is one fragment.
     */
    public static class PlaceholderFragment extends MusicCompatFragment {
        /**
         * Current title filter; null, empty or blank means no filter. Each search broadcast
         * replaces it, even while this tab is still loading.
         */
        private String searchQuery = "";
        private SongImageAdapter adapter;
        /**
         * Built once per view in onCreateView and reused for every page, so constraints set in
         * getSongFromParse stay on it between calls and are overwritten each time.
         */
        private ParseQuery<ParseObject> query;
        /**
         * Spinner shown only while a load-more request runs; set to null in the callback so it is
         * dismissed once.
         */
        private ProgressDialog barProgressDialog;
        /**
         * "NEW_SONG_" plus page minus one, e.g. page 2 gives "NEW_SONG_1"; compared with the music
         * service's playlist in handleSongChange.
         */
        private String playlistName;

        /**
         * Both actions are handled alike: store the text and reload from the start. A reload asked
         * for during a running fetch is dropped by the loading guard, but the running callback
         * sees the changed text and reloads then.
         */
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // search song list
                if (intent.getAction().equals("com.camant.android.SEARCH_NEW_SONGS_TEXT_CHANGE")
                        || intent.getAction().equals("com.camant.android.SEARCH_NEW_SONGS_TEXT_SUBMIT")) {
                    searchQuery = intent.getStringExtra("query");
                    getSongFromParse(context, true);
                }
            }
        };


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // The section number is 1-based; page minus one indexes adapters and loadStates.
            page = getArguments().getInt(SectionsPagerAdapter.ARG_SECTION_NUMBER);
            // set in music progress fragment
            String playlistPrefix = "NEW_SONG_";
            playlistName = playlistPrefix + (page - 1);
            khmerMusicProgress.setPlaylistName(playlistName);

            View rootView = inflater.inflate(R.layout.song_list, container, false);
            // Pages outside 1 to 3 get the bare layout with no query, adapter or listeners.
            if (page < 1 || page > 3) {
                return rootView;
            }

            context = container.getContext();
            IndexListView songListView = (IndexListView) rootView.findViewById(R.id.song_list);

            // Tab 1: songs flagged new, newest first. Tab 2: all songs by view count. Tab 3: songs
            // whose size field equals 4, newest first.
            switch (page) {
                case 1:
                    this.query = ParseQuery.getQuery("Song");
                    this.query.whereEqualTo("isNew", true);
                    this.query.addDescendingOrder("createdAt");
                    break;
                case 2:
                    this.query = ParseQuery.getQuery("Song");
                    this.query.addDescendingOrder("views");
                    break;
                case 3:
                    this.query = ParseQuery.getQuery("Song");
                    this.query.whereEqualTo("size", 4);
                    this.query.addDescendingOrder("createdAt");
                    break;
            }
            if (this.query != null) {
                // Page size 100. getSongFromParse treats any shorter result as the last page, so
                // this number and the 100 in the callback must stay equal.
                this.query.setLimit(100);
            }


            mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull to refresh discards the tab's songs and fetches again from offset
                        // zero.
                        getSongFromParse(context, true);
                    }
                });
            }

            adapter = NewSongActivity.adapters.get(page - 1);
            adapter.setPlaylistName(playlistPrefix + (page - 1));
            // A cached adapter that already holds songs is shown as it is; only an empty one
            // starts the first fetch, with the spinner on.
            if (adapter.songsList.size() == 0) {
                setRefreshing(true);
                getSongFromParse(context, true);
            }
            if (songListView != null) {
                songListView.setAdapter(adapter);
                songListView.setFastScrollEnabled(true);
                songListView.setFastScrollAlwaysVisible(true);
                // Reaching the bottom appends the next page; this is ignored while loading,
                // offline, or once the tab is marked finished.
                songListView.setScrollBottomReach(new ScrollBottomReach() {
                    @Override
                    public void onScrollBottomReach() {
                        getSongFromParse(context, false); // load more
                    }
                });
            }

            // set the adapters
            khmerMusicProgress.setSongAdt(adapter);
            khmerMusicProgress.setPlaylistName(playlistPrefix + (page - 1));

            return rootView;
        }


        /**
         * Fetches one page for this tab. With clear true it resets the tab's end flag and empties
         * both lists, so the skip below becomes zero; with clear false it appends after the songs
         * already held, e.g. 100 held gives skip 100.
         */
        private void getSongFromParse(Context context, boolean clear) {
            // Requests made while another is running or while offline are dropped, not queued.
            if (isLoading || isOffline())
                return; // if it's loading
            if (clear) {
                // clear currently load state
                if (loadStates.size() > (page - 1)) loadStates.set((page - 1), false);
                else loadStates.add(false);
            }

            /*check if end of pages*/
            if (loadStates.size() > (page - 1) && loadStates.get((page - 1)))
                return;

            // The same list entry as the adapter field; the callback also uses it for highlighting
            // the playing song.
            final SongAdapter adapter = adapters.get(page - 1);
            if (clear) {
                adapter.songsList.clear();// clear data
                adapter.songs.clear();
            } else {
                // create progress dialog when loading at the end
                barProgressDialog = new ProgressDialog(context);
                barProgressDialog.setMessage("Loading more");
                barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                barProgressDialog.show();

            }

            // set query where like
            if (searchQuery != null && !searchQuery.trim().isEmpty()) {
                // For example the text a.b becomes the pattern (\Qa.b\E) with the "i" flag,
                // matching any title that contains a.b in any letter case.
                Log.e("NewSong", searchQuery + ":page=" + page);
                // quote the user text so it is matched literally, not as a regular expression
                query.whereMatches("title", "(" + Pattern.quote(searchQuery) + ")", "i");
            } else {
                query.whereContains("title", ""); // replace the title filter with one that matches everything
            }

            // The offset counts songsList, so a clear restarts at zero and each load-more
            // continues right after the last appended song.
            this.query.setSkip(adapter.songsList.size());// skip songs already loaded
            // Fetches the linked singer record with each song, so getSong can read its name, song
            // count and image without another request.
            this.query.include("singer");
            // Set before the request starts so a second scroll or keystroke cannot start an
            // overlapping query; a keystroke skipped meanwhile is loaded when this one ends.
            isLoading = true;
            // Captures the text this request was built with, for the comparison at the end of the
            // callback.
            final String loadedQuery = searchQuery;

            this.query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    // Cleared first so that neither the reload at the end of the callback nor a
                    // later scroll is blocked, including after an error.
                    isLoading = false;
                    // hide the loading dialog
                    if (barProgressDialog != null) {
                        barProgressDialog.dismiss();
                        barProgressDialog = null;
                    }
                    if (e == null) {
                        SongAdapter adapter = adapters.get(page - 1);
                        // mark the end of pages when fewer songs than the limit are returned
                        if (parseObjects.size() < 100) {
                            // E.g. pages of 100 then 37 mark the tab finished after 137 songs; a
                            // page of exactly 100 leaves it open, and the next fetch returning
                            // zero closes it.
                            if (loadStates.size() > (page - 1)) loadStates.set((page - 1), true);
                            else loadStates.add(true);
                        }

                        // add parse object
                        for (ParseObject parseObject : parseObjects) {
                            // getSong runs twice, so songsList and songs hold separate KhmerSong
                            // objects for the same record.
                            adapter.songsList.add(getSong(parseObject, null));
                            adapter.songs.add(getSong(parseObject, null)); // to keep the original data
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // Uses the application context, which stays valid even if the fragment was
                        // detached during the request.
                        Toast.makeText(StarterApplication.CONTEXT,
                                "Problem occur while loading!",
                                Toast.LENGTH_SHORT).show();
                    }
                    // Stops the pull-to-refresh spinner whether the fetch succeeded or failed.
                    setRefreshing(false);

                    /* set the current playing  bold if song changed*/
                    if (khmerMusicProgress.isSongChanged()) {
                        khmerMusicProgress.setSongChanged(false);
                        adapter.highlightPos(khmerMusicProgress.getPlayingSong());
                        adapter.notifyDataSetChanged();
                        Log.e("Pos", ":" + adapter.songsList.size());
                    }
                    // If a search broadcast arrived during the request, its text differs from
                    // loadedQuery and the tab reloads once with the newest text; TextUtils.equals
                    // treats two nulls as equal.
                    if (!TextUtils.equals(loadedQuery, searchQuery)) getSongFromParse(context, true);

                }
            });

        }

        @Override
        public void onResume() {
            super.onResume();
            // Clears any highlight when the tab resumes; handleSongChange, or a fetch that finds
            // the song changed, sets it again.
            this.adapter.highlightPos(null);

            // register for receiving search text change
            IntentFilter intentFilter = new IntentFilter("com.camant.android.SEARCH_NEW_SONGS_TEXT_CHANGE");
            intentFilter.addAction("com.camant.android.SEARCH_NEW_SONGS_TEXT_SUBMIT");
            // Registered here and unregistered in onPause, so the receiver listens only while the
            // fragment is resumed and every registration is paired with one removal.
            getActivity().registerReceiver(receiver, intentFilter);

        }


        @Override
        public void onPause() {
            super.onPause();
            getActivity().unregisterReceiver(receiver);
        }

        private String getUrl(String audioUrl) {
            return audioUrl;
        }

        /**
         * Construct a song object from a specific position
         */
        private KhmerSong getSong(ParseObject parseObject, Artist art) {
            String singer = "unknown", id = parseObject.getObjectId();
            String album = parseObject.getString("album");
            String production = parseObject.getString("production");
            String songTitle = parseObject.getString("title");
            String songUrl = getUrl(parseObject.getString("url"));
            int download = parseObject.getInt("download");
            int views = parseObject.getInt("views");
            double duration = parseObject.getDouble("duration");
            double size = parseObject.getDouble("size");
            boolean isNew = parseObject.getBoolean("isNew");
            ParseObject artist = parseObject.getParseObject("singer");
            if (artist != null) //update artist
                art = new Artist("100", artist.getString("name"),
                        artist.getInt("songs"), artist.getParseFile("image"));
            if (art == null)
                try {
                    singer = artist.getString("name");
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            else
                singer = art.getArtistName();
            return new KhmerSong(id, album, production, songTitle, songUrl, singer, download, views, duration, size,
                    isNew, art);
        }

        @Override
        public void onStart(MusicEvent musicEvent) {
            super.onStart(musicEvent);
            // Shows the activity's floating button when playback starts, but only if the host is a
            // NewSongActivity that has one.
            if ((getActivity() instanceof NewSongActivity
                    && (((NewSongActivity) getActivity()).fab) != null))
                ((NewSongActivity) getActivity()).fab.setVisibility(View.VISIBLE);


        }

        @Override
        protected void handleSongChange(Parcelable song, int position) {
            super.handleSongChange(song, position);
            // Only the tab whose playlist is playing highlights a row; position indexes songs, the
            // list kept alongside songsList.
            if (khmerMusicProgress.getMusicService().getPlaylistName().equals(playlistName)) {
                adapter.highlightPos(adapter.songs.get(position));
                adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop(MusicEvent musicEvent) {
        super.onStop(musicEvent);
        // Drops each adapter's remembered highlighted row when playback stops.
        if (adapters != null) {
            for (SongAdapter adt : adapters)
                adt.setOldHighlightedView(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onStart(MusicEvent musicEvent) {
        super.onStart(musicEvent);
        // Same effect as the fragment handler; either one may make the button visible.
        if (fab != null)
            fab.setVisibility(View.VISIBLE);
    }

    /**
     * More than 120000 ms (two minutes) since createdTime allows an ad and restarts the clock.
     * E.g. an ad closed 90 s ago blocks it, while one closed 130 s ago allows it.
     */
    private void loadInterstitialAdsIfNeeded() {
        boolean canLoadAd = false;
        if ((System.currentTimeMillis() - createdTime) > 120000L) {
            canLoadAd = true;
            createdTime = System.currentTimeMillis(); // reset time
        }
        // An intent carrying INTERNAL suppresses the ad. The extra is removed, so it suppresses
        // only once for this intent, and createdTime has already been reset above even when this
        // happens.
        if (getIntent() != null && getIntent().hasExtra(NavigationListener.INTERNAL)) {
            getIntent().removeExtra(NavigationListener.INTERNAL);
            canLoadAd = false;
        }
        // show at most once every 2 minutes
        if (canLoadAd) {
            loadInterstitialAds(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is shown as soon as it has loaded.
                    mInterstitialAd.show();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    shown = true;
                    paused = false;
                    // Closing restarts the two-minute window from the close time, not from the
                    // request time.
                    createdTime = System.currentTimeMillis(); // set time
                }
            });
            created = false; // flag when view reinitialize
        }
    }
}
