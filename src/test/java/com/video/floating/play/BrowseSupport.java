/*
 * Holds static helpers for tests that need GoogleServer running with reset data and that wait on
 * work ending on the main looper; the private constructor keeps it from being instantiated.
 */
package com.video.floating.play;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import standin.GoogleServer;

/** Shared set-up of the browse tests: the stand-in server and waiting for background tasks. */
final class BrowseSupport {
    interface Check {
        boolean holds();
    }

    private BrowseSupport() {
    }

    /** Starts the stand-in (once per JVM) with fresh data. */
    static void startServer() {
        // reset follows start, so a server that was already running still begins with fresh data.
        GoogleServer.start();
        GoogleServer.reset();
    }

    /** Runs the main looper until the check holds; fails after 20 s. */
    static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling comes before each check, so queued work runs at least once even when the
            // condition already holds.
            shadowOf(Looper.getMainLooper()).idle();
            if (check.holds()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
