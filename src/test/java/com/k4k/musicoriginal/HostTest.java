/*
 * Base for the Robolectric tests. Before each test it gives every media source a fixed length,
 * puts the app's static lists, adapters and play modes back to their starting values, and calls
 * DB.destroy. After each test it waits until the AsyncTask pool has been idle for three looks in a
 * row, drains the main looper, and only then calls ParseHost.endProcess. Subclasses use waitFor to
 * let asynchronous work finish, because the main looper runs only when a test drives it.
 */
package com.k4k.musicoriginal;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.k4k.musicoriginal.activities.DownloadActivity;
import com.k4k.musicoriginal.activities.FavoriteActivity;
import com.k4k.musicoriginal.activities.MusicService;
import com.k4k.musicoriginal.activities.NewSongActivity;
import com.k4k.musicoriginal.activities.PlaylistActivity;
import com.k4k.musicoriginal.activities.SingerActivity;
import com.k4k.musicoriginal.utils.DB;
import com.k4k.musicoriginal.utils.DownloadManager;
import com.parse.ParseHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the app runs under Robolectric with the manifest's Application, against the
 * Parse server of stubs/parse-server, which .ci/run starts. This class does the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    @Before
    public void hostMedia() {
        // Robolectric's MediaPlayer plays nothing: each data source gets a 1 s length, as the
        // seeded songs have.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A new process starts with the app's statics unset and no database open. */
    @Before
    public void newProcess() throws Exception {
        // The adapters fields are reached by reflection through field(). In set(null, null) the
        // first null means there is no instance, since the fields are static, and the second null
        // is the new value.
        field(NewSongActivity.class, "adapters").set(null, null);
        field(SingerActivity.class, "adapters").set(null, null);
        // Static fields keep their values from one test to the next in the same run, so each list
        // is emptied and each mode is put back here, before the test builds any screen.
        FavoriteActivity.songList.clear();
        FavoriteActivity.songAdt = null;
        PlaylistActivity.playlistList.clear();
        DownloadActivity.downloadedSongList.clear();
        DownloadActivity.downloadedAdt = null;
        DownloadManager.getImpl().modelList.clear();
        MusicService.shuffle = false;
        MusicService.repeat = MusicService.REPEAT_NONE;
        DB.destroy();
    }

    protected static Field field(Class<?> cls, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class. If a field is renamed,
        // every test fails here with NoSuchFieldException.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @After
    public void endProcess() {
        // The test's background checks end within it, as they would before the process ended.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Quiet over three looks: a task handed from one worker thread to the next is counted
        // by neither for a moment.
        int[] quiet = {0};
        // Example: looks that read idle, busy, idle, idle, idle move the counter through 1, 0, 1,
        // 2, 3, so the wait ends on the fifth look. If waitFor gives up after 20 s, its false is
        // ignored and teardown goes on.
        waitFor(() -> (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? ++quiet[0] : (quiet[0] = 0)) >= 3);
        // Runs whatever the finished tasks posted to the main thread, so no message is left over
        // for the next test.
        shadowOf(Looper.getMainLooper()).idle();
        ParseHost.endProcess();
    }

    /** Runs the main looper, as the device would, until the condition holds or 20 s pass. */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // idleFor moves the paused main looper on by 50 ms, running posted messages and any
            // delayed ones now due. The real sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller, and false reports the condition
                // as unmet.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
