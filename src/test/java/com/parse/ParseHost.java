/*
 * Gives tests one public entry, endProcess, to the SDK's Parse.destroy; the class holds no state
 * and cannot be instantiated.
 */
package com.parse;

/**
 * Test host's part: Robolectric starts the manifest's Application once per test in one JVM, and
 * the Parse SDK may be initialized only once per process, as on a device. This ends the SDK's
 * state after a test, as the end of the app's process would.
 */
public final class ParseHost {
    private ParseHost() {
    }

    public static void endProcess() {
        Parse.destroy();
    }
}
