package com.k4k.musicoriginal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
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

    @After
    public void endProcess() {
        ParseHost.endProcess();
    }

    /** Runs the main looper, as the device would, until the condition holds or 20 s pass. */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
