/*
 * Exercises downloading songs through the platform DownloadManager and through the FileDownloader
 * library, and their effects on the Downloaded list, deletion, playlists and Now Playing.
 * Robolectric performs no downloads, so the tests play the system's part. systemDownloads copies a
 * request's uri into its destination and broadcasts completion, and the library's shared service
 * is built and started by hand. A dummy request enqueued before each test shifts ids so that the
 * app's first request is id 1, which the tests address directly. The shared static lists
 * DownloadActivity.downloadedSongList and DownloadManager.getImpl().modelList are read directly,
 * after DownloadDBController.getAllList() where the test needs them current.
 */
package com.k4k.musicoriginal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.k4k.musicoriginal.activities.DownloadActivity;
import com.k4k.musicoriginal.activities.NewSongActivity;
import com.k4k.musicoriginal.activities.PermissionActivity;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.activities.MusicService;
import com.k4k.musicoriginal.activities.NowPlayingActivity;
import com.k4k.musicoriginal.utils.DB;
import com.k4k.musicoriginal.utils.DownloadDBController;
import com.k4k.musicoriginal.utils.KhmerMusicProgress;
import com.k4k.musicoriginal.utils.ParseDBInterface;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.k4k.musicoriginal.utils.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Applies the storage shadow below to every test in the class, so requests aimed at a public
 * folder get a real destination.
 */
@Config(shadows = DownloadsTest.LegacyStorageRequest.class)
public class DownloadsTest extends HostTest {

    /**
     * Host's part: at target 25 the platform keeps legacy storage, makes the public folder and
     * downloads into it; Robolectric's shadow refuses folders other than the standard ones.
     */
    @Implements(android.app.DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The real Request being shadowed; returning it keeps the setter chainable, as the
         * platform's is.
         */
        @RealObject
        android.app.DownloadManager.Request request;

        @Implementation
        @Override
        protected android.app.DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The folder is created first, because systemDownloads later writes the file straight
            // into it and needs its parent to exist.
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    private Application app;
    /**
     * The same system download service the app uses; requests, their ids and their count are read
     * back through its shadow.
     */
    private android.app.DownloadManager dm;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        dm = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Host's part: the system numbers downloads from 1, Robolectric from 0.
        dm.enqueue(new android.app.DownloadManager.Request(Uri.parse("http://127.0.0.1:1337/")));
    }

    /** Host's part: the device's storage has room (Robolectric's StatFs reports none). */
    private static void storageHasRoom() {
        // Registers 100000 free blocks for the KhSong folder, so the free space read for it is not
        // zero.
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory("KhSong"), 100000, 100000, 100000);
    }

    /**
     * Streams the url's bytes into the path in 8 KB chunks until read reports the end. Both
     * streams are closed even when the copy fails, and the target folder must already exist.
     */
    private static void copy(String url, String path) throws Exception {
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(path)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    /** The system's part of a download: fetch the request's uri into its destination, then say so. */
    private void systemDownloads(long id) throws Exception {
        // The request must already be queued under this id; id 1 is the app's first request
        // because of the dummy in host().
        android.app.DownloadManager.Request r = shadowOf(dm).getRequest(id);
        copy(shadowOf(r).getUri().toString(), shadowOf(r).getDestination().getPath());
        // Completion is announced the platform's way, an ACTION_DOWNLOAD_COMPLETE broadcast
        // carrying only the id.
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private static ListView firstTab(NewSongActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Returns null until the pager has a page, so it can sit inside a wait condition without
        // throwing.
        return pager.getChildCount() > 0 ? (ListView) pager.getChildAt(0).findViewById(R.id.song_list) : null;
    }

    private static View row(ListView list, String title) {
        // Only laid-out children are searched, so a row scrolled out of view gives null; a match
        // needs the "title - " prefix, as in "sweet dream - dara".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.song_title);
            if (text.getText().toString().startsWith(title + " - ")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps item {@code index} of the options dialog now showing. */
    private static void chooseOption(int index) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's list binds its items asynchronously, so the holder at this position is
        // waited for before the click.
        waitFor(() -> d.getRecyclerView().findViewHolderForAdapterPosition(index) != null);
        d.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    /** A seeded song as the app builds it from a query: with its singer and the singer's image. */
    private KhmerSong serverSong(String title) {
        ArrayList<KhmerSong> found = new ArrayList<>();
        // Runs the app's own search with no listener and returns the first match, so each title
        // given must put the wanted song first.
        ParseDBInterface.search(title, found, null, app, null);
        assertTrue(waitFor(() -> !found.isEmpty()));
        return found.get(0);
    }

    private static ListView downloadedList(DownloadActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // The wait's result is not asserted; a missing page shows up later as a failed assertion.
        waitFor(() -> pager.getChildCount() > 0);
        return (ListView) pager.getChildAt(0).findViewById(R.id.song_list);
    }

    private DownloadActivity openDownloads() {
        // The storage permission is granted before the screen is built, so it starts with the
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    /** Downloads a seeded song the app's way: request, the system's download, completion. */
    private KhmerSong downloaded(String title) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KhmerSong song = serverSong(title);
        DownloadActivity.startDownloadSong(app, song);
        // the singer's image is saved beside the row
        assertTrue(waitFor(() -> new DownloadDBController().getSong(song.getUrl()).getImage() != null));
        // The image is waited for first, so the singer's picture is on the row before the system
        // completes request 1.
        systemDownloads(1);
        assertTrue(waitFor(() -> DownloadManager.isDownloaded(song)));
        return song;
    }

    /** A singer with no picture, made on the server for one test, which deletes it. */
    static ParseObject singerWithoutImage() throws ParseException {
        // Saved synchronously on the server; the test using it deletes it in a finally block, so a
        // failure leaves no extra singer behind.
        ParseObject singer = new ParseObject("Singer");
        singer.put("name", "no picture");
        singer.save();
        return singer;
    }

    /** Runs the looper until a look-up of the singer, asked after the app's, has answered. */
    static void lookedUp(ParseObject singer) {
        boolean[] done = {false};
        // The callback sets the flag whatever it receives, so an error also ends the wait.
        ParseDBInterface.getArtistById(singer.getObjectId(), (artist, e) -> done[0] = true);
        assertTrue(waitFor(() -> done[0]));
    }

    private static MusicService service(Object activity) {
        KhmerMusicProgress progress = ReflectionHelpers.getField(activity, "khmerMusicProgress");
        // Binding to the service is asynchronous, hence the wait before the service is returned.
        assertTrue(waitFor(() -> progress.getMusicService() != null));
        return progress.getMusicService();
    }

    /** Job 1: from a song's options, through the permission screen, to the system download. */
    @Test
    public void downloadFromOptionsAsksPermissionThenStarts() {
        NewSongActivity songs = Robolectric.buildActivity(NewSongActivity.class).setup().get();
        assertTrue(waitFor(() -> firstTab(songs) != null && row(firstTab(songs), "sweet dream") != null));
        row(firstTab(songs), "sweet dream").findViewById(R.id.more_option).performClick();
        // Option 1 is download. Without the storage permission the app starts the permission
        // screen instead of the download.
        chooseOption(1);

        Intent ask = shadowOf(songs).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // The grant is in place before the result is delivered, as on a device, so the screen's
        // check after the callback sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission.onRequestPermissionsResult(8, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("Start download : \"sweet dream\"", ShadowToast.getTextOfLatestToast());
        // Request 1 is the app's, since 0 is the dummy. Its uri is the song's url, its destination
        // is the path createPath derives inside KhSong, and nothing counts as downloaded until the
        // system's part runs.
        android.app.DownloadManager.Request r = shadowOf(dm).getRequest(1);
        KhmerSong song = ask.getParcelableExtra("song");
        assertEquals(song.getUrl(), shadowOf(r).getUri().toString());
        assertEquals(DownloadManager.createPath(song.getUrl()), shadowOf(r).getDestination().getPath());
        assertEquals("KhSong", new File(shadowOf(r).getDestination().getPath()).getParentFile().getName());
        assertFalse(DownloadManager.isDownloaded(song));
    }

    /** Job 2: a finished system download reaches the Downloaded list, until the screen closes. */
    @Test
    public void finishedDownloadReachesDownloadedList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity downloads = screen.get();
        // playback stops twice while the screen is open
        downloads.onStop(new MusicEvent(null, -1, 0));
        downloads.onStop(new MusicEvent(null, -1, 0));
        ListView list = downloadedList(downloads);
        // The list may already hold songs, so growth is measured from this count.
        int before = list.getAdapter().getCount();
        KhmerSong song = serverSong("golden sunset");
        DownloadActivity.startDownloadSong(downloads, song);
        assertFalse(DownloadManager.isDownloaded(song));

        systemDownloads(1);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == before + 1));
        assertEquals("Finish downloading : \"golden sunset\"", ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadManager.isDownloaded(song));
        // The finished song is placed first in the list, at index 0.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("golden sunset - "));

        screen.pause().stop().destroy();
        Intent done = new Intent("com.camant.khmersong.action.DOWNLOADED");
        // After destroy, no receiver is registered for the DOWNLOADED action, so the screen
        // unregisters what it registered.
        assertTrue(shadowOf(app).getReceiversForIntent(done).isEmpty());
    }

    /** Job 3: the list with singer images, its filter and refresh, and offline play from the file. */
    @Test
    public void downloadsScreenListsFiltersRefreshesAndPlaysOffline() throws Exception {
        KhmerSong song = downloaded("rainy night");
        DownloadActivity downloads = openDownloads();
        ListView list = downloadedList(downloads);
        // Once downloaded, the song's url is its local file path and its image is a saved file
        // that holds bytes.
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        KhmerSong local = DownloadActivity.downloadedSongList.get(0);
        assertEquals(DownloadManager.createPath(song.getUrl()), local.getUrl());
        assertTrue(new File(local.getImage()).length() > 0);

        // a song whose file is already in the folder is registered, and shows after a pull
        KhmerSong kept = serverSong("hello phnom penh");
        // The file is put in the folder first, so startDownloadSong registers the song without a
        // new request. The list only picks it up on a pull: 1 row before, 2 after.
        copy(kept.getUrl(), DownloadManager.createPath(kept.getUrl()));
        DownloadActivity.startDownloadSong(downloads, kept);
        assertEquals("Downloaded!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        // The list's parent is the SwipeRefreshLayout; its private listener is called directly, as
        // a pull would call it.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((View) list.getParent());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(2, list.getAdapter().getCount());

        SearchView search = (SearchView) shadowOf(downloads).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The filter ignores case; clearing it brings both rows back, and both are waited for as
        // laid-out children.
        search.setQuery("RAINY", false);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        search.setQuery("", false);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2));

        MusicService music = service(downloads);
        row(list, "rainy night").performClick();
        assertTrue(waitFor(() -> music.isPng()));
        assertEquals(local.getUrl(), music.playingSong.getUrl());
        // The player reads the local file path, not the server url.
        assertEquals(DataSource.toDataSource(local.getUrl()), shadowOf(music.getPlayer()).getDataSource());

        // the songs change while the filter shows fewer rows than the playing position
        search.setQuery("HELLO", false);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        // The filter shows one row while two songs are downloaded. Two steps forward in a list of
        // two return to the song already playing, without indexing the one-row filtered view out
        // of range.
        music.playNext(true);
        music.playNext(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waitFor(() -> music.isPng() && local.getUrl().equals(music.playingSong.getUrl())));
    }

    /** A plain song list on the Downloads screen plays the filtered row tapped. */
    @Test
    public void filteredPlainListPlaysTheTappedSong() {
        DownloadActivity downloads = openDownloads();
        SongAdapter songs = new SongAdapter(downloads);
        songs.setSongList(new ArrayList<>(Arrays.asList(serverSong("rainy night"), serverSong("golden sunset"))));
        songs.filter("GOLDEN");
        assertTrue(waitFor(() -> songs.getCount() == 1));
        // The tapped row is position 0 of the filtered adapter. The intent stores each song under
        // "SONG_<i>" and the chosen index under "Position", which must point at golden sunset and
        // not at rainy night, index 0 of the unfiltered list.
        songs.getView(0, null, downloadedList(downloads)).performClick();
        Intent play = shadowOf(downloads).getNextStartedActivity();
        KhmerSong tapped = play.getParcelableExtra("SONG_" + play.getIntExtra("Position", -1));
        assertEquals("golden sunset", tapped.getSongTitle());
    }

    /** Job 4: delete removes the file, the row, its playlist entries and its line. */
    @Test
    public void deleteRemovesFileRowTracksAndLine() throws Exception {
        downloaded("ផ្កាឈូក");
        DownloadActivity downloads = openDownloads();
        ListView list = downloadedList(downloads);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        KhmerSong local = DownloadActivity.downloadedSongList.get(0);
        // A playlist named Road holds the local song, so the deletion's effect on playlist entries
        // can be checked.
        assertTrue(DB.dbInit(app) && DB.dbInsertPlaylist("Road"));
        int playlist = DB.dbGetPlaylistList().get(0).getId();
        assertTrue(DB.dbInsertTrack(local, playlist));

        row(list, "ផ្កាឈូក").findViewById(R.id.more_option).performClick();
        // On the Downloads screen, option 0 of a row's menu is delete.
        chooseOption(0);
        assertTrue(waitFor(() -> list.getChildCount() == 0));
        // Deletion removes the file, the stored row, the list entry and the playlist entry
        // together.
        assertFalse(new File(local.getUrl()).exists());
        assertEquals(null, new DownloadDBController().getSongByObjectId(local.getObjectId()));
        assertTrue(DB.dbGetTrackList(playlist).isEmpty());
    }

    /** Job 5: a downloaded song goes into a playlist, and Now Playing offers no download for it. */
    @Test
    public void downloadedSongJoinsPlaylistAndNowPlayingHidesDownload() throws Exception {
        downloaded("moonlight river");
        DownloadActivity downloads = openDownloads();
        ListView list = downloadedList(downloads);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        KhmerSong local = DownloadActivity.downloadedSongList.get(0);

        row(list, "moonlight river").findViewById(R.id.more_option).performClick();
        // Option 1 here opens the playlist picker dialog.
        chooseOption(1);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.textView)).setText("Road");
        picker.findViewById(R.id.imageButton).performClick();
        ListView playlists = (ListView) picker.findViewById(R.id.listView);
        assertTrue(waitFor(() -> playlists.getChildCount() == 1));
        playlists.performItemClick(playlists.getChildAt(0), 0, 0);
        assertEquals("\"moonlight river - " + local.getSinger() + "\" has been added to playlist",
                ShadowToast.getTextOfLatestToast());
        // The track stores the song's object id, which resolves back to the local file path.
        String track = DB.dbGetTrackList(DB.dbGetPlaylistList().get(0).getId()).get(0);
        assertEquals(local.getUrl(), new DownloadDBController().getSongByObjectId(track).getUrl());

        MusicService music = service(downloads);
        row(list, "moonlight river").performClick();
        assertTrue(waitFor(() -> music.isPng()));
        // The bottom bar opens Now Playing, where an already downloaded song has its download item
        // hidden.
        downloads.findViewById(R.id.bottom_player).performClick();
        Intent open = shadowOf(downloads).getNextStartedActivity();
        NowPlayingActivity playing = Robolectric.buildActivity(NowPlayingActivity.class, open).setup().get();
        MenuItem download = ((Toolbar) playing.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_download);
        assertFalse(download.isVisible());
    }

    /** Job 6: a download through FileDownloader reaches the Downloaded list. */
    @Test
    public void libraryDownloadReachesDownloadedList() {
        DownloadActivity downloads = openDownloads();
        ListView list = downloadedList(downloads);
        int before = list.getAdapter().getCount();
        KhmerSong song = serverSong("ទន្លេមេគង្គ");
        // Free space is reported before the library download starts.
        storageHasRoom();
        DownloadActivity.startDownloadSongUsingLib(song);
        assertEquals("Start download : \"ទន្លេមេគង្គ\"", ShadowToast.getTextOfLatestToast());
        // host's part: FileDownloader's shared service, which the system would create
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        assertTrue(waitFor(() -> DownloadManager.isDownloaded(song)));
        assertTrue(waitFor(() -> list.getAdapter().getCount() == before + 1));
        assertEquals("Finish downloading : \"ទន្លេមេគង្គ\"", ShadowToast.getTextOfLatestToast());
        // The library writes to the same createPath location that the system path uses.
        assertTrue(new File(DownloadManager.createPath(song.getUrl())).length() > 0);
    }

    /** A singer without a picture on the server: both ways download, and the row keeps no image. */
    @Test
    public void downloadsOfASingerWithoutPicture() throws Exception {
        ParseObject singer = singerWithoutImage();
        try {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Artist artist = new Artist(singer.getObjectId(), "no picture", 2);
            KhmerSong one = new KhmerSong("n1", "1", "Home", "plain one", "http://127.0.0.1:1337/audio/song01.wav",
                    "no picture", 0, 0, 1.0, 0.0, false, artist);
            KhmerSong two = new KhmerSong("n2", "1", "Home", "plain two", "http://127.0.0.1:1337/audio/song02.wav",
                    "no picture", 0, 0, 1.0, 0.0, false, artist);
            // One song goes through the system path and one through the library; only the library
            // one is completed.
            DownloadActivity.startDownloadSong(app, one);
            storageHasRoom();
            DownloadActivity.startDownloadSongUsingLib(two);
            Robolectric.buildService(FileDownloadService.SharedMainProcessService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            assertTrue(waitFor(() -> DownloadManager.isDownloaded(two)));
            // lookedUp lets the app's earlier singer look-ups answer, so the image checks run
            // after them. Both rows keep a null image for a singer without a picture.
            lookedUp(singer);
            assertEquals(null, new DownloadDBController().getSong(one.getUrl()).getImage());
            assertEquals(null, new DownloadDBController().getSong(two.getUrl()).getImage());
        } finally {
            // The server singer is deleted even when an assertion fails, so later tests see the
            // original seed.
            singer.delete();
        }
    }

    /** Job 1, from Now Playing: its download item starts the download once, then says it exists. */
    @Test
    public void nowPlayingDownloadItemStartsOnceThenSaysDownloaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ArrayList<KhmerSong> songs = new ArrayList<>();
        songs.add(serverSong("អូនស្រីខ្មែរ"));
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        NowPlayingActivity.startThisActivity(downloads, songs, "Search", 0, true);
        NowPlayingActivity playing = Robolectric.buildActivity(NowPlayingActivity.class,
                shadowOf(downloads).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> playing.musicSrv.playingSong != null));
        // A server song not yet downloaded has the download item visible.
        assertTrue(((Toolbar) playing.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_download).isVisible());

        shadowOf(playing).clickMenuItem(R.id.action_download);
        assertEquals("Start download : \"អូនស្រីខ្មែរ\"", ShadowToast.getTextOfLatestToast());
        // Two requests are counted: the dummy from host() and this one.
        assertEquals(2, shadowOf(dm).getRequestCount());
        systemDownloads(1);
        assertTrue(waitFor(() -> DownloadManager.isDownloaded(songs.get(0))));
        // Once the file exists, a second tap adds no request and shows a snackbar instead of a
        // toast.
        shadowOf(playing).clickMenuItem(R.id.action_download);
        assertEquals(2, shadowOf(dm).getRequestCount());
        String exists = playing.getString(R.string.message_download_already_exists);
        assertTrue(waitFor(() -> playing.findViewById(R.id.snackbar_text) != null
                && exists.equals(((TextView) playing.findViewById(R.id.snackbar_text)).getText().toString())));
    }

    /** A completion reaching a restarted process still records the song, from the row alone. */
    @Test
    public void completionAfterRestartRecordsTheSong() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KhmerSong song = serverSong("sweet dream");
        DownloadActivity.startDownloadSong(app, song);
        // The singer's picture reaches the row before the process ends.
        assertTrue(waitFor(() -> DownloadManager.getImpl().modelList.get(0).getImage() != null));
        newProcess();
        systemDownloads(1);
        assertTrue(waitFor(() -> DownloadManager.isDownloaded(song)));
        assertEquals("Finish downloading : \"sweet dream\"", ShadowToast.getTextOfLatestToast());
        // After completion, one song is listed as downloaded and no model is left pending.
        new DownloadDBController().getAllList();
        assertEquals(1, DownloadActivity.downloadedSongList.size());
        assertTrue(DownloadManager.getImpl().modelList.isEmpty());
    }

    /** No second download of a song already downloaded, nor of a local one. */
    @Test
    public void startDownloadSongBranches() throws Exception {
        KhmerSong song = downloaded("ស្នេហ៍ដំបូង");
        // The same server song again, with its file present, is refused.
        DownloadActivity.startDownloadSong(app, song);
        assertEquals("Can't download!", ShadowToast.getTextOfLatestToast());
        new DownloadDBController().getAllList();
        KhmerSong local = DownloadActivity.downloadedSongList.get(0);
        // Its local copy is refused with a different message.
        DownloadActivity.startDownloadSong(app, local);
        assertEquals("Song is already downloaded!", ShadowToast.getTextOfLatestToast());
        // Neither refusal queued anything: the count is still the dummy plus the first download.
        assertEquals(2, shadowOf(dm).getRequestCount());
    }

    /** The file, the row and the list go together: a song whose file is gone keeps its row and line. */
    @Test
    public void deleteNeedsTheFile() throws Exception {
        downloaded("sweet dream");
        new DownloadDBController().getAllList();
        KhmerSong local = DownloadActivity.downloadedSongList.get(0);
        // The file is removed behind the app's back before the delete is asked for.
        assertTrue(new File(local.getUrl()).delete());
        DownloadActivity.deleteSong(local);
        // Without the file, deleteSong leaves both the list entry and the stored row in place.
        assertEquals(1, DownloadActivity.downloadedSongList.size());
        assertEquals(local.getUrl(), new DownloadDBController().getSongByObjectId(local.getObjectId()).getUrl());
    }

    /** Each url has its own file in the public folder; an empty url has none and is not downloaded. */
    @Test
    public void pathsAndDownloadedState() {
        // createPath gives the same path for the same url and a different one for a different url.
        // It places the file directly in the public KhSong folder, keeps the .wav extension, and
        // gives null for an empty url.
        String a = DownloadManager.createPath("http://127.0.0.1:1337/audio/song01.wav");
        assertEquals(a, DownloadManager.createPath("http://127.0.0.1:1337/audio/song01.wav"));
        assertFalse(a.equals(DownloadManager.createPath("http://127.0.0.1:1337/audio/song02.wav")));
        assertEquals(Environment.getExternalStoragePublicDirectory("KhSong"), new File(a).getParentFile());
        assertTrue(a.endsWith(".wav"));
        assertEquals(null, DownloadManager.createPath(""));
        // A song with a null url is neither downloaded nor has an existing path.
        KhmerSong none = new KhmerSong("x", "", "", "t", null, "s", 0, 0, 1.0, 0.0, false);
        assertFalse(DownloadManager.isDownloaded(none));
        assertFalse(DownloadManager.isExistPath(none));
    }

    /** A library download that fails leaves the song out of the Downloaded list. */
    @Test
    public void failedLibraryDownloadStaysUnfinished() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KhmerSong song = serverSong("lost tape");
        storageHasRoom();
        DownloadActivity.startDownloadSongUsingLib(song);
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String path = DownloadManager.createPath(song.getUrl());
        // The library's status for this url and path is read until it reports error.
        assertTrue(waitFor(() -> FileDownloader.getImpl().getStatus(song.getUrl(), path) == FileDownloadStatus.error));
        // Pending main-thread callbacks run before the checks, so the failure handling has been
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DownloadManager.isDownloaded(song));
        new DownloadDBController().getAllList();
        assertTrue(DownloadActivity.downloadedSongList.isEmpty());
        // The failed song stays as one pending model and never reaches the Downloaded list.
        assertEquals(1, DownloadManager.getImpl().modelList.size());
    }
}
