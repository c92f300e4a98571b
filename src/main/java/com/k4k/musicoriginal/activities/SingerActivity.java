/*
 * Lists singers in a single-page pager whose grid fragment loads rows of the Parse class "Singer"
 * for its section number into one of three ArtistAdapters, held in a static list. The activity
 * then filters the adapter of the selected page as the search text changes. The static list is
 * created in onCreate when absent and cleared and nulled in onDestroy, so a query that finishes
 * later must check it for null. Interstitial ads are checked from onCreate and onResume and shown
 * at most once per two minutes, measured by the static createdTime.
 */
package com.k4k.musicoriginal.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.adapters.ArtistAdapter;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.FragmentPagerBase;
import com.k4k.musicoriginal.utils.NavigationListener;
import com.k4k.musicoriginal.utils.ScrollBottomReach;
import com.k4k.musicoriginal.utils.SectionsPagerAdapter;
import com.k4k.musicoriginal.utils.UiUtils;
import com.k4k.musicoriginal.view.LoadingMoreGridView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class SingerActivity extends Navigator implements SearchView.OnQueryTextListener{

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * Index of the page the pager reports as selected; it picks the adapter that searches filter
     * and stays 0 until the user swipes.
     */
    private int selectedPage;

    /**
     * Static so PlaceholderFragment, a static nested class, can reach the adapters; index i holds
     * the adapter for section number i + 1, so only section numbers 1 to 3 have one.
     */
    private static ArrayList<ArtistAdapter> adapters;
    /**
     * Time in milliseconds of the last interstitial decision; starting at 0 makes the first check
     * show an ad, since any current clock value exceeds the two-minute gap.
     */
    public static long createdTime = 0;

    private String string = "";
    private boolean created = false;
    private boolean shown = false;
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasConfirmExit = true;
        setContentView(R.layout.activity_singer);

        AdView mAdView = (AdView) findViewById(R.id.ads);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Adapters still present from an earlier instance are reused, so already loaded singers
        // show without a new query; a fresh list holds exactly three adapters.
        if (adapters == null) {
            adapters = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                adapters.add(new ArtistAdapter(this));
            }
        }

        initNavigator(R.id.drawer_layout, R.id.toolbar, this, R.id.nav_singer);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.title_activity_singer);
        }

        SectionsPagerAdapter mSectionsPagerAdapter = null;

        // If the fragment class cannot be found the pager adapter stays null and the pager gets no
        // pages.
        try {
            mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager(),
                    PlaceholderFragment.class, new String[]{
                            getString(R.string.singer_title_section1)}, null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);
        if (mViewPager != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);

            mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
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
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        Log.e("Activity", "reentered");
    }

    /**
     * An ad is shown only when more than 120,000 ms have passed since createdTime: 100,000 ms
     * after the last reset gives no ad, 130,000 ms gives one. The timestamp is reset as soon as
     * the gap qualifies, even if the INTERNAL extra then cancels the ad, so the onResume call
     * right after onCreate finds a gap near zero and does not show a second ad.
     */
    private void loadInterstitialAdsIfNeeded() {
        boolean show = false;
        long difference = System.currentTimeMillis() - createdTime;
        if (difference > 2 * 60 * 1000) {
            show = true;
            createdTime = System.currentTimeMillis();
        }

        // The extra is removed once seen, so it cancels a single check; later checks on this
        // intent follow the two-minute rule alone.
        if (getIntent() != null && getIntent().hasExtra(NavigationListener.INTERNAL)) {
            getIntent().removeExtra(NavigationListener.INTERNAL);
            show = false;
        }

        if (show) {
            // The ad is shown as soon as it loads; on close the two-minute window restarts from
            // the close time rather than the load time.
            loadInterstitialAds(new AdListener() {

                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    shown = true;
                    paused = false;
                    createdTime = System.currentTimeMillis();
                }
            });
            created = false;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchSinger(query);

        UiUtils.hideKeyboard(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchSinger(newText);
        return true;
    }

    /**
     * Both typing and submitting go through here, so the selected page's list narrows with each
     * keystroke.
     */
    private void searchSinger(String newText) {
        adapters.get(selectedPage).filter(newText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_singer_activity, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean ret = false;
        // The about dialog is handled and consumed here; every other item goes to the superclass.
        if (id == R.id.action_about) {
            new MaterialDialog.Builder(this)
                    .customView(R.layout.about_dialog, false)
                    .negativeText("Dismiss")
                    .show();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("Activity", "Started");
    }

    @Override
    protected void onStop() {
        Log.e("Activity", "Stopped");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadInterstitialAdsIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Clearing and nulling drops the static adapters, which hold this activity as context; the
        // next onCreate builds three new empty ones and their fragments load again.
        adapters.clear();
        adapters = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown = false;
        paused = true;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends FragmentPagerBase{

        /**
         * Only section numbers 1 to 3 get a refresh listener, an adapter and an initial load; any
         * other number returns the bare inflated grid.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            page = getArguments().getInt(SectionsPagerAdapter.ARG_SECTION_NUMBER);
            View rootView = inflater.inflate(R.layout.artist_grid, container, false);

            if (page >= 1 && page <= 3) {
                context = container.getContext();

                mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            getArtists(true);
                        }
                    });
                }

                // An empty adapter triggers a full load with the spinner on; a non-empty one, kept
                // from an earlier instance, is shown as is.
                final ArtistAdapter adapter = adapters.get(page - 1);
                if (adapter.artistsList.size() == 0) {
                    setRefreshing(true);
                    getArtists(true);
                }

                LoadingMoreGridView artistList = (LoadingMoreGridView) rootView.findViewById(R.id.artist_list);
                if (artistList != null) {
                    artistList.setAdapter(adapter);
                    // Reaching the bottom does nothing, since one query already fetches up to 1000
                    // singers.
                    artistList.setBottomReach(new ScrollBottomReach() {
                        @Override
                        public void onScrollBottomReach() {
                        }
                    });
                }

            }

            return rootView;
        }

        /**
         * Queries "Singer" rows whose singertype equals this section number, in ascending "index"
         * order, at most 1000 per call, skipping as many rows as the adapter already holds.
         * isClear empties both lists first, so the skip becomes 0 and the list is rebuilt; without
         * it, 1000 loaded rows would make the next call ask for rows 1000 to 1999. isLoading stops
         * a second request while one is in flight.
         */
        private void getArtists(boolean isClear) {
            if (isLoading == false && isOffline() == false) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Singer");
                query.whereEqualTo("singertype", page);
                query.addAscendingOrder("index");
                query.setLimit(1000);

                ArtistAdapter adapter = adapters.get(page - 1);
                if (isClear) {
                    adapter.artistsList.clear();
                    adapter.artists.clear();
                }
                query.setSkip(adapter.artistsList.size());

                isLoading = true;
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> singers, ParseException e) {
                        isLoading = false;
                        // The screen was closed while the query ran: its adapters are gone.
                        if (adapters == null) return;
                        if (e == null) {
                            // Each row adds two separate Artist objects with the same id, name,
                            // song count and image, one to each of the adapter's lists.
                            ArtistAdapter adapter = adapters.get(page - 1);

                            for (ParseObject s : singers) {
                                String id = s.getObjectId();
                                String name = s.getString("name");
                                int sNumber = s.getInt("songs");
                                adapter.artistsList.add(new Artist(id, name, sNumber, s.getParseFile("image")));
                                adapter.artists.add(new Artist(id, name, sNumber, s.getParseFile("image")));
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(context, "Problem occur while loading!" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        setRefreshing(false);
                    }
                });
            }
        }
    }

}
