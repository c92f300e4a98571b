/*
 * Drives the browsing screens under Robolectric against the seeded server: the new-songs tabs, the
 * singers grid, one singer's song list, search, the navigation drawer and the offline fallback.
 * Each test reaches a screen through the inherited helpers, such as launch, drawerTo and tab. It
 * then waits on conditions over list views rather than on fixed delays, and asserts on row texts,
 * started intents or the music service. The expected values rest on the seeded data: five newest
 * songs, 110 songs in all, and four singers whose grid order is fixed.
 */
package com.k4k.musicoriginal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.k4k.musicoriginal.activities.FavoriteActivity;
import com.k4k.musicoriginal.activities.MusicService;
import com.k4k.musicoriginal.activities.NewSongActivity;
import com.k4k.musicoriginal.activities.SearchActivity;
import com.k4k.musicoriginal.activities.SingerActivity;
import com.k4k.musicoriginal.activities.SongListActivity;
import com.k4k.musicoriginal.adapters.ArtistAdapter;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.adapters.SongImageAdapter;
import com.k4k.musicoriginal.adapters.SongPopupAdapter;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.utils.ParseDBInterface;
import com.parse.ParseException;
import com.k4k.musicoriginal.utils.KhmerMusicProgress;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** New songs, Singers, a singer's songs, Search, the drawer and the offline mode. */
public class BrowseTest extends BrowseHost {

    /**
     * Returns the grid on the pager's first page once a page exists and its grid holds at least
     * one singer. The wait's result is not asserted here, so an empty grid is caught by the
     * caller's own checks.
     */
    private static GridView grid(Activity singers) {
        ViewPager pager = (ViewPager) singers.findViewById(R.id.pager);
        waitFor(() -> pager.getChildCount() > 0
                && ((GridView) pager.getChildAt(0).findViewById(R.id.artist_list)).getCount() > 0);
        return (GridView) pager.getChildAt(0).findViewById(R.id.artist_list);
    }

    /** Taps a row, checks that the screen's player bar shows at once, then the song it plays. */
    private static void tapPlays(Activity screen, View row, String title) {
        // The click runs the row's handler before the next line, so the visibility check shows the
        // bar appears at once. Only the title, which depends on the song being loaded, is waited
        // for.
        row.performClick();
        View bar = screen.findViewById(R.id.bottom_player);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(waitFor(() -> title.equals(text(bar, R.id.textViewTitle))));
    }

    @Test
    public void newSongsListsThreeTabsSearchesAndPlays() {
        NewSongActivity a = launch();
        ListView newest = tab(a, 0);
        // Rows read "title - singer", with the newest song first.
        assertEquals(asList("អូនស្រីខ្មែរ - dara", "sweet dream - dara", "ទន្លេមេគង្គ - ចន្ទា",
                "moonlight river - សុខា", "ផ្កាឈូក - សុខា"), texts(newest, R.id.song_title));
        // Durations show the figures after the point as seconds, so a stored 3.45 would read
        // "3:45"; recycledRowsShowTheirOwnSong checks the same rule with 3.5 and "3:50".
        assertEquals("3:45", text(row(newest, 4), R.id.song_duration));

        // The toolbar search reloads the open tabs with the text, case-insensitively and literally;
        // text typed while a tab loads is loaded after it.
        ListView views = tab(a, 1);
        // "MOON" is typed while the load for "M" may still run; both open tabs must still end on
        // MOON's single match.
        typeSearch(a, "M");
        typeSearch(a, "MOON");
        assertTrue(waitFor(() -> newest.getCount() == 1 && views.getCount() == 1));
        assertEquals(asList("moonlight river - សុខា"), texts(newest, R.id.song_title));
        assertEquals(asList("moonlight river - សុខា"), texts(views, R.id.song_title));
        // A dot finds nothing, so the text is matched literally and not as a pattern; both
        // adapters must report the change.
        assertTrue(changes(() -> typeSearch(a, "."), newest.getAdapter(), views.getAdapter()));
        assertEquals(0, newest.getCount() + views.getCount());
        // Clearing the text restores the unfiltered newest tab of five songs.
        assertTrue(changes(() -> typeSearch(a, ""), newest.getAdapter(), views.getAdapter()));
        assertEquals(5, newest.getCount());
        tapPlays(a, row(newest, 1), "sweet dream");

        // A page holds 100 songs; the next one loads when the list's bottom shows.
        assertEquals(100, views.getCount());
        views.smoothScrollToPosition(99);
        assertTrue(waitFor(() -> views.getCount() == 110));
        assertEquals(asList("ស្នេហ៍ដំបូង", "sweet dream", "ទន្លេមេគង្គ", "ផ្កាឈូក", "moonlight river",
                "hello phnom penh", "អូនស្រីខ្មែរ", "rainy night", "golden sunset", "lost tape"),
                titles(views).subList(0, 10));
        // The third tab lists only four songs, so it is read whole.
        assertEquals(asList("sweet dream", "ទន្លេមេគង្គ", "ស្នេហ៍ដំបូង", "ផ្កាឈូក"), titles(tab(a, 2)));
    }

    /**
     * Cuts each row at its last " - ", so "sweet dream - dara" becomes "sweet dream" and a title
     * that itself contains " - " keeps it.
     */
    private static List<String> titles(ListView list) {
        List<String> out = texts(list, R.id.song_title);
        out.replaceAll(t -> t.substring(0, t.lastIndexOf(" - ")));
        return out;
    }

    @Test
    public void newSongsTapAfterComingBackThroughTheDrawerPlaysOnTheLiveScreen() {
        // A controller is kept so the first screen can be destroyed explicitly, as the system
        // would after the drawer leaves it.
        ActivityController<NewSongActivity> first = Robolectric.buildActivity(NewSongActivity.class).setup();
        tab(first.get(), 0);
        settle();
        Activity singers = drawerTo(first.get(), R.id.nav_singer);
        // The first screen is gone before the drawer returns, so the new screen must not reuse
        // rows or a context bound to it.
        first.pause().stop().destroy();
        NewSongActivity again = (NewSongActivity) drawerTo(singers, R.id.nav_new_song);
        ListView newest = tab(again, 0);
        // Running pending main-looper work lets the rebuilt rows finish binding before their
        // context is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(again, row(newest, 0).getContext());
        tapPlays(again, row(newest, 0), "អូនស្រីខ្មែរ");
    }

    @Test
    public void singersGridFiltersAndOpensASinger() {
        Activity singers = drawerTo(launch(), R.id.nav_singer);
        GridView grid = grid(singers);
        // Names and per-singer track counts appear in the grid's order.
        assertEquals(asList("សុខា", "ចន្ទា", "dara", "វណ្ណា"), texts(grid, R.id.artist_title));
        assertEquals(asList("៤ បទ", "២ បទ", "២ បទ", "២ បទ"), texts(grid, R.id.artist_tracknum));
        ImageView image = (ImageView) row(grid, 0).findViewById(R.id.order_number);
        // The picture arrives asynchronously as a cross-fade TransitionDrawable, so its type shows
        // it has loaded.
        assertTrue(waitFor(() -> image.getDrawable() instanceof TransitionDrawable));
        // The row recycled for a singer without a picture drops the earlier singer's one.
        ArtistAdapter other = new ArtistAdapter(singers);
        other.artists.add(new Artist("new", "new singer", 0));
        other.getView(0, row(grid, 0), grid);
        assertEquals(R.drawable.sin_sisamuth, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The filter ignores case: "DA" keeps only dara.
        typeSearch(singers, "DA");
        assertTrue(waitFor(() -> grid.getCount() == 1));
        row(grid, 0).performClick();
        Intent songs = shadowOf(singers).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), songs.getComponent().getClassName());
        // The singer reaches the song list screen parcelled under the key "Artist".
        Artist dara = songs.getParcelableExtra("Artist");
        assertEquals("dara", dara.getArtistName());
        // The singer, passed on to another screen, keeps the address of its picture.
        Parcel parcel = Parcel.obtain();
        dara.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound to 0 before reading
        // back.
        parcel.setDataPosition(0);
        assertEquals(dara.getImage().getUrl(), Artist.CREATOR.createFromParcel(parcel).getImage().getUrl());
    }

    /** Rows reused for another song, as a scrolled list reuses them. */
    @Test
    public void recycledRowsShowTheirOwnSong() {
        NewSongActivity a = launch();
        ListView list = tab(a, 0);
        // A real server song taken from the live tab; the local song is built with a file path
        // instead of a url and is flagged local.
        KhmerSong remote = ((SongAdapter) list.getAdapter()).songs.get(0);
        KhmerSong local = new KhmerSong("l", "1", "Blue Lotus", "kept", "/x.wav", "dara", 0, 0, 3.5, 4, true);
        local.setIsLocal(true);
        ArrayList<KhmerSong> both = new ArrayList<>(asList(local, remote));
        SongAdapter plain = new SongAdapter(a);
        SongAdapter image = new SongImageAdapter(a);
        plain.setSongList(both);
        image.setSongList(both);
        // Each adapter first renders the local song into a fresh row, then reuses that row for the
        // server song. The options button must be visible in the reused row, whatever the local
        // rendering set on it.
        for (Adapter adapter : new Adapter[]{plain, image, new SongPopupAdapter(a, both, null)}) {
            View row = adapter.getView(0, null, list);
            assertEquals("3:50", text(row, R.id.song_duration));
            assertEquals(View.VISIBLE, adapter.getView(1, row, list).findViewById(R.id.more_option).getVisibility());
        }
        View row = image.getView(1, null, list);
        ImageView cover = (ImageView) row.findViewById(R.id.order_number);
        // A created-from id of -1 marks a drawable not made from a resource, that is, a loaded
        // cover.
        assertTrue(waitFor(() -> cover.getDrawable() != null && shadowOf(cover.getDrawable()).getCreatedFromResId() == -1));
        // Reusing the covered row for the local song must put the default album resource back.
        image.getView(0, row, list);
        assertEquals(R.drawable.default_album_cover, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    /** An answer to an older search, arriving after a newer search started, changes no list. */
    @Test
    public void olderSearchAnswersChangeNoList() {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<KhmerSong> older = new ArrayList<>();
        ArrayList<KhmerSong> newer = new ArrayList<>();
        // A one-element array lets the anonymous listener count; a success and an error both count
        // as an answer.
        int[] answers = {0};
        ParseDBInterface.OnSearchListener counted = new ParseDBInterface.OnSearchListener() {
            @Override
            public void onSearchDone(ArrayList<KhmerSong> results) {
                answers[0]++;
            }

            @Override
            public void onSearchError() {
                answers[0]++;
            }
        };
        // Two searches run into separate lists. Both answers arrive, but only the newer one fills
        // its list: "sweet" finds one song and the older list stays empty.
        ParseDBInterface.search("moon", older, null, app, counted);
        ParseDBInterface.search("sweet", newer, null, app, counted);
        assertTrue(waitFor(() -> answers[0] == 2));
        assertEquals(0, older.size());
        assertEquals(1, newer.size());
        // The text cleared meanwhile
        ParseDBInterface.search("sweet", newer, null, app, counted);
        ParseDBInterface.search("", newer, null, app, counted);
        assertTrue(waitFor(() -> answers[0] == 4));
        assertEquals(0, newer.size());
    }

    @Test
    @Config(application = StarterApplication64k.class)
    public void multiDexApplicationUsesTheManifestsServer() throws ParseException {
        // A positive count of Song objects shows that Parse, set up by this application class,
        // reaches a server holding the seed.
        assertTrue(ParseQuery.getQuery("Song").count() > 0);
    }

    /** Singers closed while their pictures and a refresh are on their way. */
    @Test
    public void singersClosedWhileTheirPicturesAndRefreshRun() throws Exception {
        ActivityController<SingerActivity> singers = Robolectric.buildActivity(SingerActivity.class).setup();
        // Fetching the first cell makes sure a picture request is already pending.
        row(grid(singers.get()), 0);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener")
                .get(singers.get().findViewById(R.id.swiperefresh))).onRefresh();
        singers.pause().stop().destroy();
        // The test passes as long as the pictures and the refresh finish after destroy without
        // throwing.
        settle();
    }

    @Test
    public void singersPullToRefreshShowsEachSingerOnce() {
        SingerActivity singers = Robolectric.buildActivity(SingerActivity.class).setup().get();
        GridView grid = grid(singers);
        assertTrue(pulled(singers, grid.getAdapter()));
        // A refresh that appended to the list instead of replacing it would show eight names.
        assertEquals(asList("សុខា", "ចន្ទា", "dara", "វណ្ណា"), texts(grid, R.id.artist_title));
    }

    @Test
    public void singerSongsListFilterRefreshAndPlay() {
        Activity singers = drawerTo(launch(), R.id.nav_singer);
        row(grid(singers), 0).performClick();
        SongListActivity songs = open(singers);
        // The toolbar title is the singer passed in the intent.
        assertEquals("សុខា", songs.getSupportActionBar().getTitle());
        ListView list = (ListView) songs.findViewById(R.id.song_list);
        assertTrue(waitFor(() -> list.getCount() == 4));
        List<String> four = texts(list, R.id.song_title);
        // Only membership is checked for the first load, since its order is not asserted.
        assertTrue(four.containsAll(asList("ផ្កាឈូក", "moonlight river", "ស្នេហ៍ដំបូង", "rainy night")));

        assertTrue(pulled(songs, list.getAdapter()));
        // A pull reloads the same four songs in the same order as before.
        assertEquals(four, texts(list, R.id.song_title));

        typeSearch(songs, "RAINY");
        assertTrue(waitFor(() -> list.getCount() == 1));
        tapPlays(songs, row(list, 0), "rainy night");
    }

    @Test
    public void singerScreensListTheirOwnSongsAndWithoutASingerEverySong() {
        Activity singers = drawerTo(launch(), R.id.nav_singer);
        row(grid(singers), 0).performClick();
        Intent first = shadowOf(singers).getNextStartedActivity();
        row(grid(singers), 1).performClick();
        Intent second = shadowOf(singers).getNextStartedActivity();
        // The first singer's screen is closed before its songs arrive.
        Robolectric.buildActivity(SongListActivity.class, first).create().get().finish();
        ListView list = (ListView) Robolectric.buildActivity(SongListActivity.class, second).setup().get()
                .findViewById(R.id.song_list);
        assertTrue(waitFor(() -> list.getCount() == 2));
        settle();
        assertEquals(2, list.getCount());
        assertTrue(texts(list, R.id.song_title).containsAll(asList("ទន្លេមេគង្គ", "hello phnom penh")));

        // Without an Artist extra the screen lists every seeded song, all 110.
        ListView all = (ListView) Robolectric.buildActivity(SongListActivity.class).setup().get()
                .findViewById(R.id.song_list);
        assertTrue(waitFor(() -> all.getCount() == 110));
    }

    /** The service plays this singer's list at a position past the songs the screen holds. */
    @Test
    public void singerSongsWithThePlayingPositionPastTheList() {
        Activity singers = drawerTo(launch(), R.id.nav_singer);
        row(grid(singers), 1).performClick();
        Intent open = shadowOf(singers).getNextStartedActivity();
        // The bound service is reached through the activity's private khmerMusicProgress field,
        // and binding is waited for.
        KhmerMusicProgress progress = ReflectionHelpers.getField(singers, "khmerMusicProgress");
        assertTrue(waitFor(() -> progress.getMusicService() != null));
        MusicService service = progress.getMusicService();
        // Played from this singer's list when it held three songs; the server now lists two.
        ArrayList<KhmerSong> earlier = new ArrayList<>();
        for (String title : asList("a", "b", "c")) {
            earlier.add(new KhmerSong(title, "5", "Angkor Sound", title, "http://127.0.0.1:1337/audio/song05.wav",
                    "ចន្ទា", 0, 0, 1.0, 0.0, false));
        }
        service.songList = earlier;
        service.setSong(earlier.get(2));
        // The singer's object id serves as the playlist name, tying the playing list to the screen
        // opened next.
        service.setPlaylistName(((Artist) open.getParcelableExtra("Artist")).getObjectId());

        SongListActivity songs = Robolectric.buildActivity(SongListActivity.class, open).setup().get();
        ListView list = (ListView) songs.findViewById(R.id.song_list);
        assertTrue(waitFor(() -> list.getCount() == 2));
        assertTrue(pulled(songs, list.getAdapter()));
        // The playing index is 2 while the screen now holds two songs. Stepping back, then
        // forward, must not index past the screen's rows: "c" plays again and the list stays at
        // two.
        service.playPrev();
        service.playNext(true);
        assertTrue(waitFor(() -> service.isPng() && "c".equals(service.playingSong.getSongTitle())));
        assertEquals(2, list.getCount());
    }

    @Test
    public void searchFindsSongsByTitleAndCountsThem() {
        Activity search = drawerTo(launch(), R.id.nav_search);
        ListView list = (ListView) search.findViewById(R.id.search_song_list);
        View screen = search.findViewById(android.R.id.content);
        typeSearch(search, "S");
        // "S" matches the three titles that contain an s in either case.
        assertTrue(waitFor(() -> list.getCount() == 3));
        assertTrue(texts(list, R.id.song_title).containsAll(
                asList("sweet dream - dara", "golden sunset - វណ្ណា", "lost tape - វណ្ណា")));
        assertTrue(text(screen, R.id.search_header_text).contains("៣ បទ"));
        // An empty text clears the results, and the header count follows.
        typeSearch(search, "");
        assertTrue(waitFor(() -> list.getCount() == 0));
        assertTrue(text(screen, R.id.search_header_text).contains("០ បទ"));
    }

    @Test
    public void drawerOpensEachScreenAndClosesTheCurrent() {
        // The tour starts on the requested-songs screen, so its own item is the one expected to
        // start nothing.
        Activity request = drawerTo(launch(), R.id.nav_requested_song);
        int[] items = {R.id.nav_singer, R.id.nav_new_song, R.id.nav_favorite, R.id.nav_download,
                R.id.nav_search, R.id.nav_playlist, R.id.nav_requested_song};
        String[] screens = {"SingerActivity", "NewSongActivity", "FavoriteActivity", "DownloadActivity",
                "SearchActivity", "PlaylistActivity", null};
        for (int i = 0; i < items.length; i++) {
            drawer(request, items[i]);
            Intent next = shadowOf(request).getNextStartedActivity();
            if (screens[i] == null) {
                assertEquals(null, next);
            } else {
                // Each other item starts its screen flagged INTERNAL. By the end the current
                // screen is finishing, so every switch closes it.
                assertEquals(".activities." + screens[i], next.getComponent().getShortClassName());
                assertTrue(next.getBooleanExtra("INTERNAL", false));
            }
        }
        assertTrue(request.isFinishing());

        drawer(request, R.id.nav_feedback);
        Intent chooser = shadowOf(request).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback opens a chooser that wraps a send intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        drawer(request, R.id.nav_like);
        // Liking the app first targets the store through the market scheme.
        assertEquals("market", shadowOf(request).getNextStartedActivity().getData().getScheme());
        // Without a store app the web page opens.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.k4k.musicoriginal"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With a browser registered for the web intent and the shadow checking resolvable
        // activities, the market intent no longer resolves and the app falls back to the https
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawer(request, R.id.nav_like);
        assertEquals("https", shadowOf(request).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void backOnADrawerScreenAsksAndYesQuits() {
        Activity singers = drawerTo(launch(), R.id.nav_singer);
        // Back shows a confirmation dialog instead of leaving at once.
        singers.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(singers::isFinishing));
        // Confirming finishes the screen and broadcasts the quit action.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.camant.khmersong.quit".equals(i.getAction())));
    }

    @Test
    public void offlineShowsBannerAndReadsPinnedSongs() throws Exception {
        // Online, Favourites loads its song from the server and pins it.
        NewSongActivity a = launch();
        // The first option in the row's menu adds "sweet dream" to the favourites.
        row(tab(a, 0), 1).findViewById(R.id.more_option).performClick();
        chooseItem(0);
        // The user's way to the drawer takes longer than the favourites' own reload.
        waitFor(() -> FavoriteActivity.songList.size() == 1);
        FavoriteActivity favourites = (FavoriteActivity) drawerTo(a, R.id.nav_favorite);
        ListView list = (ListView) favourites.findViewById(R.id.favorite_list);
        assertTrue(waitFor(() -> list.getCount() == 1));
        // This query reads the local datastore only, so a count of 1 shows the favourite was
        // pinned for offline use.
        ParseQuery<?> pinned = ParseQuery.getQuery("Song").fromLocalDatastore().whereEqualTo("title", "sweet dream");
        assertTrue(waitFor(() -> count(pinned) == 1));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network is reported as the active one, so the app sees no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SearchActivity search = (SearchActivity) drawerTo(favourites, R.id.nav_search);
        // Offline, the banner shows, the search falls back to the pinned favourite, and a toast
        // names the missing connection.
        assertEquals(View.VISIBLE, search.findViewById(R.id.noInternet).getVisibility());
        typeSearch(search, "sweet");
        ListView found = (ListView) search.findViewById(R.id.search_song_list);
        assertTrue(waitFor(() -> found.getCount() == 1));
        assertEquals("sweet dream - dara", text(row(found, 0), R.id.song_title));
        assertEquals("No Internet Connection!", toast());
    }

    /**
     * Lets a query count sit inside a wait condition. Any failure becomes -1, which never equals
     * an expected count, so the condition stays false.
     */
    private static int count(ParseQuery<?> query) {
        try {
            return query.count();
        } catch (Exception e) {
            return -1;
        }
    }
}
