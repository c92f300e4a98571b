/*
 * Tests MusicService's playback rules: next and previous wrapping, the three repeat modes that
 * cycle, shuffle rounds, a source the player cannot open, cleanup on destroy, and Utils.exists.
 * Each test builds a fresh service with the song list a, b, c set directly and the static shuffle
 * and repeat modes reset. Whether a call started a song is told by counting ACTION_MUSIC_CHANGE
 * broadcasts before and after it. endsWithin guards the calls whose song draw could loop.
 */
package com.k4k.musicoriginal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.k4k.musicoriginal.activities.MusicService;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The rules playback rests on: which song comes next or before, by repeat and shuffle, and what
 * the URL check answers.
 */
public class PlayOrderTest extends HostTest {

    private MusicService service;
    /**
     * All three songs share one URL and differ only in id and title, so asserts compare them by
     * identity with assertSame.
     */
    private final KhmerSong a = song("a");
    private final KhmerSong b = song("b");
    private final KhmerSong c = song("c");

    private static KhmerSong song(String id) {
        return new KhmerSong(id, "1", "Blue Lotus", id, "http://127.0.0.1:1337/audio/song01.wav", "dara",
                0, 0, 1, 1, false);
    }

    @Before
    public void startService() {
        MusicService.shuffle = false;
        MusicService.repeat = MusicService.REPEAT_NONE;
        service = Robolectric.buildService(MusicService.class).create().get();
        // The list is replaced through the public field after create, so every test starts from
        // exactly a, b, c.
        service.songList = new ArrayList<>(Arrays.asList(a, b, c));
    }

    /** Song changes the service announced so far. */
    private long changes() {
        // Counts every song-change broadcast sent so far in this test; comparing counts before and
        // after a call shows whether it started a song.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MusicService.ACTION_MUSIC_CHANGE.equals(i.getAction())).count();
    }

    /**
     * Runs a step that must end: a hang fails the test after 10 s (the stuck thread is left; JUnit's
     * own timeout does not stop a Robolectric test).
     */
    private static void endsWithin(Runnable step) throws Exception {
        // The thread is a daemon, so a step that never returns does not keep the JVM alive after
        // the test fails.
        ExecutorService runner = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        try {
            // An exception thrown by the step reaches the test wrapped in ExecutionException.
            // shutdownNow interrupts the thread but may not stop a hang.
            runner.submit(step).get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            fail("hangs");
        } finally {
            runner.shutdownNow();
        }
    }

    @Test
    public void nextAndPreviousWrapAtTheEnds() {
        // From c, next wraps to a; previous from a wraps back to c, and once more gives b.
        service.setSong(c);
        service.playNext(true);
        assertSame(a, service.playingSong);
        service.playPrev();
        assertSame(c, service.playingSong);
        service.playPrev();
        assertSame(b, service.playingSong);
    }

    @Test
    public void repeatDecidesWhatFollowsASongsEnd() {
        service.setSong(b);
        // playNext(false) is the path for a song that has ended: b moves to c. At c with repeat
        // none, no song starts, so the count of broadcasts stays the same.
        service.playNext(false);
        assertSame(c, service.playingSong);
        long before = changes();
        service.playNext(false);
        assertEquals("repeat none stops at the end", before, changes());

        // Each setRepeat(null) moves the mode one step: none, then all, then one, then none again.
        service.setRepeat(null);
        assertEquals(MusicService.REPEAT_ALL, service.getRepeat());
        // With repeat all, the end of c wraps to a.
        service.playNext(false);
        assertSame(a, service.playingSong);

        service.setRepeat(null);
        assertEquals(MusicService.REPEAT_ONE, service.getRepeat());
        // With repeat one, an ended song replays a, but playNext(true) still moves on to b.
        service.playNext(false);
        assertSame(a, service.playingSong);
        service.playNext(true);
        assertSame(b, service.playingSong);

        service.setRepeat(null);
        assertEquals(MusicService.REPEAT_NONE, service.getRepeat());
    }

    @Test
    public void shuffleDrawsEverySongOnceARoundGoesBackAndStartsANewOne() throws Exception {
        service.setSong(a);
        // setShuffle(null) switches shuffle on from off.
        service.setShuffle(null);
        List<KhmerSong> round = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            service.playNext(true);
            round.add(service.playingSong);
        }
        // Three nexts over three songs draw each song once.
        assertEquals(3, new HashSet<>(round).size());
        service.playPrev();
        // Previous goes back through the drawn order to the second song drawn, not to a neighbour
        // in the list.
        assertSame(round.get(1), service.playingSong);

        // A new shuffle draws b and c; then a, the one song not drawn, is picked from the list:
        // next starts a new round instead of looking for ever.
        service.setShuffle(null);
        service.setShuffle(null);
        service.setSong(a);
        service.playNext(true);
        service.playNext(true);
        service.setSong(a);
        // From a with b and c already drawn, next has no undrawn song left, so it must start a new
        // round. endsWithin fails the test if it keeps drawing instead.
        endsWithin(() -> service.playNext(true));
        assertNotSame(a, service.playingSong);
    }

    @Test
    public void shuffleWithOneSongReplaysItOrStops() throws Exception {
        // A one-song list, to check the draw when nothing else can be picked.
        service.songList = new ArrayList<>(Arrays.asList(a));
        service.setSong(a);
        service.setShuffle(null);
        // Shuffled next with a single song replays a rather than looping.
        endsWithin(() -> service.playNext(true));
        assertSame(a, service.playingSong);
        long before = changes();
        service.playNext(false);
        assertEquals("repeat none stops at the end", before, changes());
    }

    @Test
    public void aSongThePlayerCannotOpenIsNotPrepared() {
        // The shadow player throws IOException for this URL. Since a, b and c share it, any of
        // them would fail alike.
        ShadowMediaPlayer.addException(DataSource.toDataSource(a.getUrl()), new IOException("unsupported"));
        service.setSong(a);
        service.playSong();
        // isFinished is set asynchronously, so it is polled; isPng false shows the player never
        // reached the prepared state.
        assertTrue(waitFor(() -> service.isFinished));
        assertFalse(service.isPng());
    }

    @Test
    public void destroyReleasesThePlayerAndTheAudioFocus() {
        MediaPlayer player = service.getPlayer();
        service.onDestroy();
        // The player is taken before onDestroy; state END shows it was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The service itself is the focus listener, and destroy abandons it.
        assertSame(service, shadowOf(am).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void urlCheckAnswersWhetherASongCanBePlayed() throws Exception {
        // The temporary file exists, while the same path with ".gone" added does not; these cover
        // both answers for local paths.
        File local = File.createTempFile("song", ".wav");
        Map<String, Boolean> answers = new HashMap<>();
        for (String url : new String[]{"http://127.0.0.1:1337/audio/song01.wav",
                "http://127.0.0.1:1337/audio/missing.wav", local.getPath(), local.getPath() + ".gone"}) {
            Utils.exists(url, result -> answers.put(url, result));
        }
        // Utils.exists answers through its callback, so all four answers are awaited before they
        // are checked.
        assertTrue(waitFor(() -> answers.size() == 4));
        assertEquals(true, answers.get("http://127.0.0.1:1337/audio/song01.wav"));
        assertEquals(false, answers.get("http://127.0.0.1:1337/audio/missing.wav"));
        assertEquals(true, answers.get(local.getPath()));
        assertEquals(false, answers.get(local.getPath() + ".gone"));
    }
}
