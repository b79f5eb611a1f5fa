/*
 * Runs the floating player as the app runs it. The main activity is set up, and idle stands in for
 * the system: it creates and starts each service the app asks for, destroys each one the app
 * stops, and keeps the live ones in services. The player is found as the view with id player_root
 * among the window manager's views. The playing video is read from the HTML last loaded into the
 * player's WebView. Tests start playback with the list broadcast a row click sends, press controls
 * through click, and check the window, preferences, orientation and audio stream.
 */
package com.video.floating.play;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.video.floating.play.object.VideoObject;
import com.video.floating.play.utils.CircularSeekBar;
import com.video.floating.play.ytubedata.ServicePlayerFloatingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.VideoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating player and the sleep timer, with the services started as MainActivity starts them. */
@RunWith(AppTestRunner.class)
public class FloatingPlayerTest {

    /**
     * Keyed by service class name; an entry lives from its first start until a stop request, so a
     * repeated start reuses the controller and only gets another startCommand.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private AppPreferences prefs;
    private ActivityController<MainActivityFloatingWebview> main;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        // The overlay permission is granted before the main activity starts the services.
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivityFloatingWebview.class).setup();
        // the player service is started 1.5 s after the timer service
        for (long end = System.currentTimeMillis() + 10000;
             !services.containsKey(ServicePlayerFloatingWebView.class.getName()) && System.currentTimeMillis() < end; ) {
            // Idles and sleeps in real time, for up to ten seconds, until the player service has
            // been started.
            idle();
            Thread.sleep(50);
        }
        // Exactly two: the timer service and the player service.
        assertEquals(2, services.size());
    }

    /** Runs the main thread and plays the system's part for the services the app starts and stops. */
    private void idle() throws Exception {
        ShadowApplication system = shadowOf(app);
        // Runs queued main-thread work first so that the start and stop requests it makes are
        // recorded before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = system.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // A first start builds the service from its component class name and runs
                // onCreate; an unknown class fails with an exception.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                services.put(name, service);
            }
            // Every start, first or repeated, is delivered with flags 0 and start id 1.
            service.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = system.getNextStoppedService()) != null; ) {
            // A stop for a service not in the map is ignored; a known one is destroyed and
            // forgotten, so a later start builds it again.
            ServiceController<? extends Service> service = services.remove(i.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // Runs whatever the service callbacks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls every 20 ms, running idle between checks, and fails after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private static VideoObject video(String id, String title) {
        VideoObject v = new VideoObject();
        v.setVideoId(id);
        v.setTitle(title);
        return v;
    }

    /**
     * Three videos at positions 0 to 2; play(1) starts vidB, whose next is vidC, the last.
     */
    private final ArrayList<VideoObject> videos = new ArrayList<>(Arrays.asList(
            video("vidA", "Alpha"), video("vidB", "Beta"), video("vidC", "Gamma")));

    /** The player's overlay window, or null. */
    private View player() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns null once the window has been removed, which is what the close test asserts.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.getId() == R.id.player_root) return v;
        }
        return null;
    }

    private String playing() {
        WebView web = player().findViewById(R.id.player_web);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        for (VideoObject v : videos) {
            // The trailing "?" makes the match end at the id, so one id cannot match inside a
            // longer one; no match among videos gives null.
            if (page.contains(ServicePlayerFloatingWebView.EMBED_URL + v.getVideoId() + "?")) return v.getVideoId();
        }
        return null;
    }

    private void click(int id) throws Exception {
        player().findViewById(id).performClick();
        idle();
    }

    private void play(int position) throws Exception {
        // Sends the same list broadcast a row click sends; idle then delivers it to the player
        // service.
        AppUtils.broadcastVideoList(app, videos, position);
        idle();
    }

    private int windowWidth() {
        // The width of the window's layout params: MATCH_PARENT when expanded and a fixed size
        // when small.
        return ((WindowManager.LayoutParams) player().getLayoutParams()).width;
    }

    @Test
    public void tappingARowPlaysIt_nextAndPreviousMove_historyListsItFirst() throws Exception {
        VideoManager db = new VideoManager(app);
        for (int i = 0; i < videos.size(); i++) {
            // Orders 1 to 3 make all three rows favourites, so the favourites screen shows three
            // rows.
            videos.get(i).setFavoriteOrder(i + 1);
            db.saveVideo(videos.get(i));
        }
        Activity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        final RecyclerView rows = favorites.findViewById(R.id.card_recycler_view);
        waitFor(() -> rows.getChildCount() == 3);
        // The shown order is read from the adapter instead of assumed, so rows 1 and 2 are
        // compared by what the screen holds.
        ArrayList<VideoObject> shown = ((unnamed.VideoListAdapter2) rows.getAdapter()).getVideos();
        VideoObject row = shown.get(1);
        rows.getChildAt(1).performClick();
        idle();
        String tapped = playing();
        assertEquals(row.getVideoId(), tapped);
        assertEquals(row.getTitle(), ((TextView) player().findViewById(R.id.player_title)).getText().toString());
        // The preference reads true while the player runs; closing it sets it back to false.
        assertTrue(prefs.isServices());
        click(R.id.player_next);
        String next = playing();
        assertEquals(shown.get(2).getVideoId(), next);
        click(R.id.player_prev);
        assertEquals(tapped, playing());

        Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        final RecyclerView historyRows = history.findViewById(R.id.card_recycler_view);
        waitFor(() -> historyRows.getAdapter().getItemCount() == 2);
        ArrayList<VideoObject> listed = ((unnamed.DraggableVideoAdapter) historyRows.getAdapter()).getVideos();
        // Three plays (tapped, next, tapped again) leave two history entries with the tapped one
        // first: a replay moves it to the front rather than adding a row.
        assertEquals(Arrays.asList(tapped, next), Arrays.asList(listed.get(0).getVideoId(), listed.get(1).getVideoId()));
    }

    @Test
    public void closeRemovesTheWindow_thenBackAsksToRate() throws Exception {
        play(0);
        click(R.id.player_close);
        assertNull(player());
        assertFalse(prefs.isServices());
        main.get().onBackPressed();
        idle();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals("Exit", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // After the player is closed, back shows a rate dialog with an Exit button and does not
        // finish the activity by itself.
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void expandedState_backReturnsToTheSmallWindowFirst() throws Exception {
        play(0);
        int small = windowWidth();
        click(R.id.player_expand);
        // A float status above zero marks the expanded state.
        assertTrue(prefs.getFloatStatus() > 0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, windowWidth());
        Activity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        screen.onBackPressed();
        idle();
        // The first back on any screen only shrinks the player: the screen stays, the status
        // returns to 0 and the width to its small value; the second back finishes the screen.
        assertFalse(screen.isFinishing());
        assertEquals(0, prefs.getFloatStatus());
        assertEquals(small, windowWidth());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sizeDialogPickResizesTheWindow() throws Exception {
        play(0);
        int normal = windowWidth();
        shadowOf(main.get()).clickMenuItem(R.id.action_floating_size);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at index 3 is checked, and the positive button stores it as floating size 3,
        // which gives a wider window.
        dialog.getListView().setItemChecked(3, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, prefs.getFloatingSize());
        assertTrue(windowWidth() > normal);
    }

    @Test
    public void sleepTimerCountsDownInTheDialog_switchOffCancels_zeroStopsThePlayer() throws Exception {
        prefs.setTimeSleep(3000);
        prefs.setEnableSleep(true);
        play(0);
        click(R.id.player_sleep);
        // The sleep button opens exactly one DialogFragment, found under the tag "datetimes".
        assertEquals(1, main.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).count());
        DialogFragment sleep = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("datetimes");
        CircularSeekBar bar = sleep.getDialog().findViewById(R.id.seek_timer);
        Switch on = sleep.getDialog().findViewById(R.id.switch_time);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // 1000 ms of looper time lowers the bar from 3000 to 2000, so its progress is the
        // milliseconds left.
        assertEquals(2000, bar.getProgress());

        on.setChecked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        idle();
        // With the switch off, 5000 ms passes the original 3000 ms end and the player window is
        // still there.
        assertNotNull(player());

        on.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        idle();
        assertEquals(0, bar.getProgress());
        assertNull(player());
        // Switched on again, 4000 ms exceeds the 3000 ms setting: the bar reaches 0, the window is
        // removed and the sleep setting is turned off.
        assertFalse(prefs.isEnableSleep());
    }

    @Test
    public void videoEndPlaysNext_sameWithRepeat_anotherWithShuffle() throws Exception {
        play(1);
        WebView web = player().findViewById(R.id.player_web);
        // The bridge the service registered on the WebView under JS_INTERFACE is called here as
        // the page would call it.
        ServicePlayerFloatingWebView.PlayerBridge page =
                (ServicePlayerFloatingWebView.PlayerBridge) shadowOf(web).getJavascriptInterface(ServicePlayerFloatingWebView.JS_INTERFACE);
        // State 0 is what moves playback on: from vidB to vidC.
        page.onStateChange(0);
        idle();
        assertEquals("vidC", playing());
        click(R.id.player_repeat);
        page.onStateChange(0);
        idle();
        // With repeat on, the same state repeats vidC instead of moving on.
        assertEquals("vidC", playing());
        click(R.id.player_repeat);
        // The second repeat click turns repeat off before shuffle is turned on, so only shuffle
        // chooses the next video.
        click(R.id.player_shuffle);
        page.onStateChange(0);
        idle();
        // With shuffle, the next video is one of the other two, never the current vidC.
        assertTrue(Arrays.asList("vidA", "vidB").contains(playing()));
    }

    @Test
    public void controlsReachTheScreen() throws Exception {
        play(0);
        MainActivityFloatingWebview screen = main.get();
        click(R.id.player_full);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        click(R.id.player_lock);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        // Full screen sets landscape and the lock sets portrait; leaving full screen while locked
        // only shows a toast and keeps portrait.
        click(R.id.player_full); // leaving full screen asks to rotate back: the lock holds
        assertEquals("In lock screen mode", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = player().findViewById(R.id.player_volume);
        // The player's volume bar runs up to the stored maximum volume.
        assertEquals(prefs.getMaxVolume(), volume.getMax());
        // Calls the bar's listener directly with fromUser true, as a drag would, which sets the
        // music stream to 3.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        idle();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        // A volume-up key on the screen raises the stream by one, and the player's bar follows to
        // 4.
        assertEquals(4, volume.getProgress());

        click(R.id.player_add);
        // Without a signed-in account, the add button only shows a toast.
        assertEquals("You need to sign into your google account first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsHideAndShowTheWindow() throws Exception {
        play(0);
        app.sendBroadcast(new Intent("action.it.com.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
        idle();
        // The ad broadcast hides the window (GONE) rather than removing it, so player() still
        // finds it and the next broadcast shows it again.
        assertEquals(View.GONE, player().getVisibility());
        app.sendBroadcast(new Intent("action.it.com.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
        idle();
        assertEquals(View.VISIBLE, player().getVisibility());
    }
}
