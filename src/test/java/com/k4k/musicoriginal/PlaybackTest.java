/*
 * Drives the app's playback end to end under Robolectric. Each test opens a screen, taps a song
 * row or a control, then binds to the same MusicService the screens use and polls it with waitFor
 * until the expected song is playing, paused or stopped. Helpers find views by id or by pager tag,
 * build the next activity from the intent a tap recorded, and fire notification buttons and
 * broadcasts, idling the main looper after each so queued work runs. The launcher and service
 * fields are set by the opening helpers and read by all later ones. Reaching a song's end means
 * advancing the main looper's clock by the fixed length songsLastAMinute gives every source.
 */
package com.k4k.musicoriginal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.k4k.musicoriginal.adapters.SongAdapter;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.k4k.musicoriginal.activities.FavoriteActivity;
import com.k4k.musicoriginal.activities.MusicService;
import com.k4k.musicoriginal.activities.NewSongActivity;
import com.k4k.musicoriginal.activities.NowPlayingActivity;
import com.k4k.musicoriginal.activities.PermissionActivity;
import com.k4k.musicoriginal.activities.SongListFragment;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.PlayerBarView;
import com.k4k.musicoriginal.utils.KhmerMusicProgress;
import com.parse.ParseObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.ArrayList;

/**
 * Playback as a new user meets it: a song tapped on the launcher's tabs (songs from the Parse
 * server of stubs/), the player bar, Now Playing, the notification and the system's events.
 * Tab 1 lists អូនស្រីខ្មែរ, sweet dream, ទន្លេមេគង្គ, moonlight river, ផ្កាឈូក.
 */
public class PlaybackTest extends HostTest {

    /**
     * The fake length of every source in milliseconds; tests idle the main looper by this much to
     * pass a song's end, and by SONG_MS + 2000 to be sure the last song has ended.
     */
    private static final int SONG_MS = 60000;

    /**
     * Set by playRowOf or by a test that opens the launcher itself; it stays null in tests that
     * never do, which is why stopBarUpdates checks it.
     */
    private NewSongActivity launcher;
    /**
     * Assigned from boundService once a song has been started; playing and startedPlaying read it,
     * so they may be called only after that.
     */
    private MusicService service;

    /**
     * MediaInfo(SONG_MS, 0) gives every data source a 60000 ms duration and a preparation delay of
     * 0.
     */
    @Before
    public void songsLastAMinute() {
        // The host's part: each song plays long enough not to end before a test ends it.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
    }

    @After
    public void stopBarUpdates() {
        // Only the launcher's player bar is shut down, and only for tests that opened the
        // launcher.
        if (launcher != null) {
            ((PlayerBarView) launcher.findViewById(R.id.bottom_player)).shutdownUpdates();
        }
    }

    private ListView tab(int page) {
        // The stub pager adapter tags each page's fragment "android:switcher:<pager id>:<page>",
        // so page 1 finds the fragment of the second tab.
        Fragment f = launcher.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        // Null while the page's fragment is not yet added or has no view yet, so callers poll
        // tab(page) != null before touching the list.
        return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.song_list);
    }

    /** The row at pos, scrolled into view. */
    private static View row(ListView list, int pos) {
        // Idling after setSelection lets the list lay out its new rows before a child is read.
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible rows, so the adapter position is offset by the first
        // visible one: pos 8 with rows shown from 5 gives child 3.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Opens the launcher and taps the first row of a tab once its songs are listed. */
    private void playRowOf(int page, int row) {
        // setup runs create, start, postCreate, resume and visible in turn.
        launcher = Robolectric.buildActivity(NewSongActivity.class).setup().get();
        // The page must hold more rows than the index tapped, so row 8 needs at least nine songs.
        assertTrue(waitFor(() -> tab(page) != null && tab(page).getCount() > row));
        // populateItems lays out the ListView's rows so getChildAt returns views to click.
        shadowOf(tab(page)).populateItems();
        tab(page).getChildAt(row).performClick();
        // Binding after the tap yields the one service instance the tap drove.
        service = boundService();
        // The song may start after the click returns, so isPng is polled rather than read once.
        assertTrue(waitFor(() -> service.isPng()));
    }

    /** The one MusicService all screens bind to. */
    private static MusicService boundService() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous connection store the service, since a captured
        // local must be effectively final.
        MusicService[] bound = new MusicService[1];
        // BIND_AUTO_CREATE creates the service if no screen has yet; this connection is never
        // unbound.
        app.bindService(new Intent(app, MusicService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((MusicService.MusicBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback may arrive after bindService returns, so the result is polled.
        assertTrue(waitFor(() -> bound[0] != null));
        return bound[0];
    }

    private String playing() {
        // Precondition: service is set and has a playingSong; otherwise this throws a
        // NullPointerException.
        return service.playingSong.getSongTitle();
    }

    /** Waits until the song with this title has been checked, prepared and started. */
    private boolean startedPlaying(String title) {
        // All three must hold at once: a song still preparing, or the previous title still
        // playing, keeps the wait going.
        return waitFor(() -> service.isPng() && !service.isPreparing() && title.equals(playing()));
    }

    private String barText(int id) {
        // The TextView is searched inside the player bar, so another view with the same id
        // elsewhere is not read.
        return ((TextView) launcher.findViewById(R.id.bottom_player).findViewById(id)).getText().toString();
    }

    /** Taps the player bar and opens the Now Playing screen it starts. */
    private NowPlayingActivity nowPlaying() {
        launcher.findViewById(R.id.bottom_player).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each tap's intent
        // can be read only once.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records a start without launching it, so the screen is built here from that
        // intent.
        NowPlayingActivity np = Robolectric.buildActivity(NowPlayingActivity.class, started).setup().get();
        // Waits for the screen to bind to the same service instance the test holds.
        assertTrue(waitFor(() -> np.getMusicService() == service));
        return np;
    }

    private static String title(NowPlayingActivity np) {
        // String.valueOf turns a null title into "null" instead of throwing; tests compare the
        // result with "position/count", such as "1/5".
        return String.valueOf(np.getSupportActionBar().getTitle());
    }

    /** Now Playing's button row: 0 shuffle, 1 previous, 2 play/pause, 3 next, 4 repeat. */
    private static View button(NowPlayingActivity np, int i) {
        // Indexes the children of the shuffle button's parent, so the order of that layout row
        // decides which i is which button.
        return ((ViewGroup) np.findViewById(R.id.shuffleButton).getParent()).getChildAt(i);
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification, or null once the app has cancelled them all.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    /** Taps a button of the expanded notification, which sends its PendingIntent. */
    private void tapNotification(int id) {
        Application app = RuntimeEnvironment.getApplication();
        // The expanded RemoteViews are inflated into a throwaway FrameLayout so its buttons exist
        // as views whose click sends their PendingIntent.
        notification().bigContentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        // The sent intent reaches the service only when the main looper runs, so it is idled
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        launcher.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so the broadcast takes effect only after idling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingASongPlaysItWithPlayerBarAndNotification() {
        playRowOf(0, 0);
        assertEquals("អូនស្រីខ្មែរ", playing());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.bottom_player).getVisibility());
        assertEquals("អូនស្រីខ្មែរ", barText(R.id.textViewTitle));
        assertEquals("dara", barText(R.id.textViewSinger));
        Notification n = notification();
        // The notification title joins the song title and the singer with " - ".
        assertEquals("អូនស្រីខ្មែរ - dara", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.layout.notification_large, n.bigContentView.getLayoutId());
    }

    @Test
    public void aFavouriteOpensNowPlayingWhichPlaysIt() {
        launcher = Robolectric.buildActivity(NewSongActivity.class).setup().get();
        // At least two rows must be shown before the adapter's song at index 1 is read.
        assertTrue(waitFor(() -> tab(0) != null && tab(0).getChildCount() > 1));
        // What the row's "add to favourite" option does.
        FavoriteActivity.addSongToFavorite(((SongAdapter) tab(0).getAdapter()).songs.get(1));
        // The favourite list is polled, since the add may finish after the call returns.
        assertTrue(waitFor(() -> FavoriteActivity.songList.size() == 1));
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        ListView list = (ListView) favourites.findViewById(R.id.favorite_list);
        assertTrue(waitFor(() -> list.getChildCount() == 1));

        list.getChildAt(0).performClick();
        NowPlayingActivity np = Robolectric.buildActivity(NowPlayingActivity.class,
                shadowOf(favourites).getNextStartedActivity()).setup().get();
        service = boundService();
        assertTrue(startedPlaying("sweet dream"));
        // The favourites list holds one song, so Now Playing shows position 1 of 1.
        assertEquals("1/1", title(np));
    }

    @Test
    public void nowPlayingControlsTheSong() {
        playRowOf(0, 0);
        NowPlayingActivity np = nowPlaying();
        // The tab hands over its five songs with the tapped first one current, hence 1/5.
        assertEquals("1/5", title(np));

        // Opened from the player bar while the song plays: the first tap pauses.
        np.findViewById(R.id.playPauseButton).performClick();
        assertFalse(service.isPng());
        np.findViewById(R.id.playPauseButton).performClick();
        assertTrue(service.isPng());

        // Button 3 is next, moving from 1/5 to 2/5.
        button(np, 3).performClick();
        assertTrue(startedPlaying("sweet dream"));
        assertEquals("2/5", title(np));
        // Two previous taps from song 2 go to song 1 and then wrap to the last, 5/5, ផ្កាឈូក.
        button(np, 1).performClick();
        button(np, 1).performClick();
        assertTrue(startedPlaying("ផ្កាឈូក"));
        assertEquals("5/5", title(np));

        SeekBar seekBar = (SeekBar) np.findViewById(R.id.progressBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The drag is replayed through the bar's own listener: start, a user change to 30000 ms,
        // stop, and then the looper is idled.
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 30000, true);
        drag.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        // The 1000 ms tolerance allows for time the player moved on after the seek.
        assertEquals(30000, service.getPos(), 1000);

        // The singer's picture, from the server, replaces the default cover.
        ImageView art = (ImageView) np.findViewById(R.id.now_playing_album);
        assertTrue(waitFor(() -> art.getDrawable() instanceof GlideBitmapDrawable));

        shadowOf(np).clickMenuItem(R.id.action_list_songs);
        shadowOf(Looper.getMainLooper()).idle();
        // The list shows the same five songs the launcher handed over.
        assertEquals(5, ((ListView) np.findViewById(R.id.now_playing_list)).getAdapter().getCount());

        // A new user has not granted storage yet: the download goes through the permission screen.
        shadowOf(np).clickMenuItem(R.id.action_download);
        Intent download = shadowOf(np).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), download.getComponent().getClassName());
        // The permission screen receives the current song, ផ្កាឈូក, as the "song" extra.
        assertEquals("ផ្កាឈូក", ((KhmerSong) download.getParcelableExtra("song")).getSongTitle());
    }

    /** Threads of the app's own executors (libraries name theirs). */
    private static long poolThreads() {
        // Executors' default thread factory names its threads "pool-N-thread-M", so this counts
        // live threads from such executors.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void closedNowPlayingEndsItsPlayerWatch() {
        playRowOf(0, 0);
        // Opening and fully closing Now Playing twice must leave no more pool threads than before;
        // one left per screen would raise the count by two.
        long before = poolThreads();
        for (int i = 0; i < 2; i++) {
            launcher.findViewById(R.id.bottom_player).performClick();
            Robolectric.buildActivity(NowPlayingActivity.class, shadowOf(launcher).getNextStartedActivity())
                    .setup().pause().stop().destroy();
        }
        // Polled so threads already told to end have time to exit.
        assertTrue(waitFor(() -> poolThreads() <= before));
    }

    @Test
    public void shuffleAndRepeatChangeWhatFollowsAndAreRestored() {
        playRowOf(0, 0);
        NowPlayingActivity np = nowPlaying();
        // One shuffle tap turns shuffle on; two repeat taps reach REPEAT_ONE.
        np.findViewById(R.id.shuffleButton).performClick();
        np.findViewById(R.id.repeatButton).performClick();
        np.findViewById(R.id.repeatButton).performClick();
        assertTrue(MusicService.shuffle);
        assertEquals(MusicService.REPEAT_ONE, MusicService.repeat);

        // Repeat one plays the ended song again, shuffle or not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS));
        assertTrue(startedPlaying("អូនស្រីខ្មែរ"));

        // A new process starts with the defaults; Now Playing reads the kept modes back.
        MusicService.shuffle = false;
        MusicService.repeat = MusicService.REPEAT_NONE;
        // Opening the screen again must read the kept modes back into the static fields and select
        // both buttons.
        NowPlayingActivity again = nowPlaying();
        assertTrue(MusicService.shuffle);
        assertEquals(MusicService.REPEAT_ONE, MusicService.repeat);
        assertTrue(again.findViewById(R.id.shuffleButton).isSelected());
        assertTrue(again.findViewById(R.id.repeatButton).isSelected());
    }

    @Test
    public void songEndPlaysTheNextAndTheListStopsAtItsEnd() {
        playRowOf(0, 0);
        // Advancing one song's length passes the first song's end, which must start the second,
        // "sweet dream".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS));
        assertTrue(startedPlaying("sweet dream"));
        assertTrue(waitFor(() -> barText(R.id.textViewTitle).equals("sweet dream")));

        // Row 4 is ផ្កាឈូក, the last of the tab's five.
        row(tab(0), 4).performClick();
        assertTrue(startedPlaying("ផ្កាឈូក"));
        // The extra 2000 ms makes sure the last song's end has passed; with no next song playback
        // must stop there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 2000));
        assertFalse(service.isPng());
        assertEquals("ផ្កាឈូក", playing());
        // Play after the end plays the last song again. A device's player answers a start
        // without a source with an error.
        shadowOf(service.getPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        send(MusicService.ACTION_PAUSE_PLAY);
        assertTrue(startedPlaying("ផ្កាឈូក"));
    }

    @Test
    public void notificationButtonsControlPlaybackAndQuit() {
        playRowOf(0, 0);
        NowPlayingActivity np = nowPlaying();
        tapNotification(R.id.notificationPlayPause);
        assertFalse(service.isPng());
        tapNotification(R.id.notificationPlayPause);
        assertTrue(service.isPng());
        tapNotification(R.id.notificationNext);
        assertTrue(startedPlaying("sweet dream"));
        tapNotification(R.id.notificationPrev);
        assertTrue(startedPlaying("អូនស្រីខ្មែរ"));

        // Quit must stop playback, remove the notification, hide the bar and finish Now Playing,
        // all from one tap.
        tapNotification(R.id.notificationQuit);
        assertFalse(service.isPng());
        assertNull(notification());
        assertEquals(View.GONE, launcher.findViewById(R.id.bottom_player).getVisibility());
        assertTrue(np.isFinishing());
    }

    @Test
    public void exitStopsTheSongAndLeavesNoNotification() {
        playRowOf(0, 0);
        send(MusicService.ACTION_EXIT);
        // ACTION_EXIT must both stop playback and cancel the notification.
        assertFalse(service.isPng());
        assertNull(notification());
    }

    @Test
    public void unpluggingHeadphonesPausesAndAPausedSongStaysPaused() {
        playRowOf(0, 0);
        send(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertFalse(service.isPng());
        // The second noisy broadcast arrives while paused and must not toggle playback back on.
        send(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertFalse(service.isPng());
    }

    @Test
    public void brokenSongDoesNotPlayAndNowPlayingSaysSo() {
        // Tab 2 lists the songs by views; "lost tape", whose file is missing, is the tenth.
        playRowOf(1, 8);
        // Row 8 is the ninth row of tab 2, "golden sunset".
        assertEquals("golden sunset", playing());
        NowPlayingActivity np = nowPlaying();
        // Next moves from the ninth row to the tenth, "lost tape", whose file is missing.
        button(np, 3).performClick();
        String broken = np.getString(R.string.song_broken);
        assertTrue(waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && broken.equals(String.valueOf(shadowOf(dialog).getMessage()));
        }));
        assertEquals("lost tape", playing());
        assertFalse(service.isPng());
        // Position 10 of the tab's 100 songs stays shown, though that song failed.
        assertEquals("10/100", title(np));
    }

    /** Songs as another screen hands them to Now Playing, with the seeded audio 1 to n. */
    private static ArrayList<KhmerSong> songs(int n, Artist artist) {
        // All songs share one singer, or none when artist is null; the URL pads the index with one
        // 0, so n from 1 to 9 names song01 to song09.
        ArrayList<KhmerSong> songs = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            songs.add(new KhmerSong("n" + i, "1", "Home", "plain " + i, "http://127.0.0.1:1337/audio/song0" + i + ".wav",
                    "someone", 0, 0, 1.0, 0.0, false, artist));
        }
        return songs;
    }

    /** Opens Now Playing from outside the app's list screens, as another screen would. */
    private static ActivityController<NowPlayingActivity> openNowPlaying(ArrayList<KhmerSong> songs) {
        Application app = RuntimeEnvironment.getApplication();
        // Starts Now Playing from the application context at index 0 with the "Search" label, then
        // builds the screen from the recorded intent.
        NowPlayingActivity.startThisActivity(app, songs, "Search", 0, true);
        return Robolectric.buildActivity(NowPlayingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Now Playing's song list, remade with the screen, fills from the service and follows it. */
    @Test
    public void nowPlayingListRemadeWithTheScreenFillsAndFollows() {
        ActivityController<NowPlayingActivity> np = openNowPlaying(songs(5, null));
        service = boundService();
        assertTrue(startedPlaying("plain 1"));
        shadowOf(np.get()).clickMenuItem(R.id.action_list_songs);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the screen as on a configuration change; the list
        // fragment shown before must fill from the service again.
        np.recreate();
        ListView list = (ListView) np.get().findViewById(R.id.now_playing_list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 5));
        button(np.get(), 3).performClick();
        // The rebuilt list's next button must still drive the service.
        assertTrue(startedPlaying("plain 2"));

        // the list's own unbind, then the screen pauses
        ((SongListFragment) np.get().getFragmentManager().findFragmentById(R.id.container)).unbindProgress();
        np.pause();
    }

    /** Now Playing remade while its album shows, as on turning the device, shows the singer. */
    @Test
    public void nowPlayingRemadeWithTheAlbumShowsTheSinger() {
        playRowOf(0, 0);
        launcher.findViewById(R.id.bottom_player).performClick();
        ActivityController<NowPlayingActivity> np = Robolectric.buildActivity(NowPlayingActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        // Rebuilding while the album fragment shows must still load the singer's picture into the
        // cover.
        np.recreate();
        ImageView art = (ImageView) np.get().findViewById(R.id.now_playing_album);
        assertTrue(waitFor(() -> art.getDrawable() instanceof GlideBitmapDrawable));
    }

    /** Beside Now Playing's list (both resumed), the launcher plays a longer list on to a broken song. */
    @Test
    public void nowPlayingListBesideALongerListEndingOnABrokenSong() {
        playRowOf(0, 0);
        NowPlayingActivity np = nowPlaying();
        shadowOf(np).clickMenuItem(R.id.action_list_songs);
        shadowOf(Looper.getMainLooper()).idle();
        // More than nine rows ensures the tenth, "lost tape", exists after golden sunset.
        assertTrue(waitFor(() -> tab(1) != null && tab(1).getCount() > 9));
        row(tab(1), 8).performClick();
        assertTrue(startedPlaying("golden sunset"));
        // Letting golden sunset end moves on to lost tape, which must fail with the broken-song
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS));
        String broken = np.getString(R.string.song_broken);
        assertTrue(waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && broken.equals(String.valueOf(shadowOf(dialog).getMessage()));
        }));
        assertEquals("lost tape", playing());
    }

    /** Now Playing closed before the singer's picture arrives. */
    @Test
    public void nowPlayingClosedBeforeThePictureArrives() {
        playRowOf(0, 0);
        launcher.findViewById(R.id.bottom_player).performClick();
        ActivityController<NowPlayingActivity> np = Robolectric.buildActivity(NowPlayingActivity.class,
                shadowOf(launcher).getNextStartedActivity()).create().start().resume();
        Fragment album = np.get().getFragmentManager().findFragmentById(R.id.container);
        // The user leaves as soon as the screen has asked for the singer's picture.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(album, "artist") == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(ReflectionHelpers.getField(album, "artist") != null);
        np.pause().stop().destroy();
        boolean[] fetched = {false};
        // A second fetch of the same image must still complete after the screen is destroyed.
        service.playingSong.getArtist().getImage().getDataInBackground((bytes, e) -> fetched[0] = true);
        assertTrue(waitFor(() -> fetched[0]));
    }

    /** A song without a picture, whose singer has none on the server either, keeps the default cover. */
    @Test
    public void songAndSingerWithoutPictureKeepTheDefaultCover() throws Exception {
        // DownloadsTest creates a singer without an image on the server; the finally deletes it
        // whether or not the assertions pass.
        ParseObject singer = DownloadsTest.singerWithoutImage();
        try {
            NowPlayingActivity np = openNowPlaying(songs(1, new Artist(singer.getObjectId(), "no picture", 1))).get();
            service = boundService();
            assertTrue(startedPlaying("plain 1"));
            DownloadsTest.lookedUp(singer);
            ImageView art = (ImageView) np.findViewById(R.id.now_playing_album);
            // Only a picture loaded through Glide is a GlideBitmapDrawable, so any other drawable
            // means the default cover stayed.
            assertFalse(art.getDrawable() instanceof GlideBitmapDrawable);
        } finally {
            singer.delete();
        }
    }

    @Test
    public void aPausedScreenNoLongerHearsTheService() {
        ActivityController<NewSongActivity> screen = Robolectric.buildActivity(NewSongActivity.class).setup();
        launcher = screen.get();
        // Private fields are read by name, so renaming khmerMusicProgress or khmerMusicListeners
        // breaks this test.
        KhmerMusicProgress progress = ReflectionHelpers.getField(launcher, "khmerMusicProgress");
        assertTrue(waitFor(() -> progress.getMusicService() != null));
        List<?> listeners = ReflectionHelpers.getField(progress.getMusicService(), "khmerMusicListeners");
        assertTrue(listeners.contains(progress));
        // Pausing the screen must remove its progress listener from the service's list, the same
        // list object read above.
        screen.pause();
        assertFalse(listeners.contains(progress));
    }

    @Test
    public void focusLossPausesAndItsReturnOrPlayResumes() {
        playRowOf(0, 0);
        AudioManager am = (AudioManager) launcher.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the last focus request, called directly in place of the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPng());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPng());

        // A lasting loss while paused releases the player; play then plays the song again.
        send(MusicService.ACTION_PAUSE_PLAY);
        // AUDIOFOCUS_LOSS arrives while the song is paused by the broadcast above.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        send(MusicService.ACTION_PAUSE_PLAY);
        assertTrue(startedPlaying("អូនស្រីខ្មែរ"));
    }
}
