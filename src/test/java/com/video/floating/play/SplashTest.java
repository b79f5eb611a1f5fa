/*
 * Builds GoMainActivity under Robolectric, lets its config load end without reaching any source,
 * and checks that the defaults stay and that Start or a touch launches
 * MainActivityFloatingWebview. readySplash idles the main looper until Start becomes visible,
 * which is how the end of the load shows. A second splash is built for the touch check, since
 * Start finishes the first.
 */
package com.video.floating.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The launcher: version text, offline config load falling back to defaults, then Start or a touch opens the main screen. */
@RunWith(AppTestRunner.class)
public class SplashTest {

    /** Builds the splash and waits (idling the main looper) until its config load has ended and Start shows. */
    static GoMainActivity readySplash() throws InterruptedException {
        GoMainActivity splash = Robolectric.buildActivity(GoMainActivity.class).setup().get();
        View start = splash.findViewById(R.id.btn_start_app);
        // The wait is capped at 20 seconds; on timeout the splash is returned anyway and the
        // visibility asserts fail instead of the test hanging.
        long end = System.currentTimeMillis() + 20000;
        while (start.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            // Idling runs posted main-thread work; the sleep gives work on other threads time to
            // post its result.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return splash;
    }

    @Test
    public void startsMainAfterOfflineConfigFallback() throws Exception {
        GoMainActivity splash = readySplash();
        String version = ((TextView) splash.findViewById(R.id.txt_version_app)).getText().toString();
        assertTrue(version, version.startsWith("Version "));

        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_start_app).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        // the defaults stay: no Genres tab
        assertEquals(0, new unnamed.AppPreferences(splash).getShowTab2());

        splash.findViewById(R.id.btn_start_app).performClick();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivityFloatingWebview.class.getName(), main.getComponent().getClassName());
        // The strVersionApp extra is the empty string here, even though the label starts with
        // "Version ".
        assertEquals("", main.getStringExtra("strVersionApp"));
        assertTrue(splash.isFinishing());

        GoMainActivity touched = readySplash();
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN at (5, 5), with no UP, is enough to start the main screen.
        touched.findViewById(R.id.view_main).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(MainActivityFloatingWebview.class.getName(),
                shadowOf(touched).getNextStartedActivity().getComponent().getClassName());
    }
}
