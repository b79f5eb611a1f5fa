/*
 * Drives the main screen through Robolectric the way a user would. openMain builds and sets up the
 * activity with overlay permission granted, then idles the main looper so posted startup work has
 * finished. Each test then clicks bottom-bar items, menu items or Back, and checks titles,
 * selection state, started intents, shown dialogs and the broadcasts recorded by the shadow
 * application. broadcastActions, latestDialog and openMain are static so MoreTabTest reuses them.
 * latestDialog idles before reading, so it must be called after the click that shows the dialog.
 */
package com.video.floating.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.video.floating.play.utils.CircularSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import unnamed.AppPreferences;
import unnamed.NewAppDialog;

/** The main screen as GoMainActivity's Start opens it: tabs, bottom bar, menu items and Back. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {

    /** Opens the main screen with the overlay permission granted, as the host does, and lets the startup ad flow end. */
    static MainActivityFloatingWebview openMain() {
        // Granted before buildActivity, so the permission is already in place when setup() runs
        // the activity through create, start and resume.
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityFloatingWebview.class)
                .putExtra("strVersionApp", "");
        MainActivityFloatingWebview main = Robolectric.buildActivity(MainActivityFloatingWebview.class, intent).setup().get();
        // Runs the tasks posted during startup, so the startup ad flow has ended before any view
        // is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The shadow application keeps every broadcast sent since the test began, in sending order, so
     * the last element is the most recent action.
     */
    static List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    static AlertDialog latestDialog() {
        // Idling first lets a dialog shown from posted work exist before the lookup; the cast
        // fails if the newest dialog is not an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("dialog showing", d != null && d.isShowing());
        return (AlertDialog) d;
    }

    /** Picks a row of the Small/Normal/Medium/Large dialog and presses Ok; asserts the list first. */
    static void pickSize(AlertDialog dialog, int which) {
        ListView list = dialog.getListView();
        // Checks the row count and both ends first, so a changed list fails here rather than as a
        // wrong pick.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Small", list.getAdapter().getItem(0));
        assertEquals("Large", list.getAdapter().getItem(3));
        // getChildAt needs the row laid out; which serves as both position and id, and the
        // positive button then commits the checked row.
        list.performItemClick(list.getChildAt(which), which, which);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void topTabWithCategoriesAndBottomBarSwitchesPages() {
        MainActivityFloatingWebview main = openMain();
        assertEquals("Top", main.getTitle().toString());
        ViewGroup tags = main.findViewById(R.id.id_flowlayout2);
        assertEquals(15, tags.getChildCount());
        assertEquals("All", ((TextView) tags.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        assertEquals("Education", ((TextView) tags.getChildAt(14).findViewById(R.id.txt_name)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.ll_bottom_genres).getVisibility());
        assertTrue(main.findViewById(R.id.ic_bottom_top).isSelected());

        ViewPager pager = main.findViewById(R.id.viewpager);
        // Clicking More moves the pager to page 1, renames the title and moves the selection from
        // the Top icon to the More icon and text.
        main.findViewById(R.id.ll_bottom_more).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("More", main.getTitle().toString());
        assertTrue(main.findViewById(R.id.ic_bottom_more).isSelected());
        assertTrue(main.findViewById(R.id.txt_bottom_more).isSelected());
        assertFalse(main.findViewById(R.id.ic_bottom_top).isSelected());
        // isShown is true only when the view and all its ancestors are visible, so this proves the
        // More page content is on screen.
        assertTrue(main.findViewById(R.id.recycleViewAccount).isShown());

        main.findViewById(R.id.ll_bottom_top).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Top", main.getTitle().toString());
        assertTrue(main.findViewById(R.id.txt_bottom_top).isSelected());
        assertFalse(main.findViewById(R.id.ic_bottom_more).isSelected());
    }

    @Test
    public void searchShareAndRateMenuItems() {
        MainActivityFloatingWebview main = openMain();
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text and the rate link are the same store URL.
        String store = "https://play.google.com/store/apps/details?id=com.video.floating.play";
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(main).clickMenuItem(R.id.action_rate);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());
    }

    @Test
    public void sleepMenuDialogSavesDraggedTimeAndSwitch() {
        MainActivityFloatingWebview main = openMain();
        AppPreferences prefs = new AppPreferences(main);
        shadowOf(main).clickMenuItem(R.id.action_sleep);
        AlertDialog dialog = latestDialog();
        // Opening the sleep dialog already sends the sleep-end broadcast, before any change is
        // made.
        assertTrue(broadcastActions().contains("a.action.it.com.sleep.end"));

        // drag the pointer from the top of the ring clockwise to its bottom: half of two hours
        CircularSeekBar seek = dialog.findViewById(R.id.seek_timer);
        // The drag points are derived from the view size, so a zero size would put every point at
        // the origin.
        assertTrue("seek bar laid out", seek.getWidth() > 0);
        // r is 85% of half the shorter side; for a 400 by 400 view, cx = cy = 200 and r = 170,
        // giving the points (200, 30), (370, 200) and (200, 370).
        float cx = seek.getWidth() / 2f, cy = seek.getHeight() / 2f, r = Math.min(cx, cy) * 0.85f;
        float[][] path = {{cx, cy - r}, {cx + r, cy}, {cx, cy + r}};
        long t = SystemClock.uptimeMillis();
        // Runs path.length + 1 = 4 times: DOWN at the top, MOVE to the right and then the bottom,
        // and UP at the bottom again, because the index is clamped to the last point; the events
        // are 50 ms apart.
        for (int i = 0; i <= path.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float[] p = path[Math.min(i, path.length - 1)];
            // A true return means the seek bar consumed each event, which it must do to track the
            // drag.
            assertTrue(seek.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, p[0], p[1], 0)));
        }
        // A half turn is stored as 3600000 ms, one hour, and shown as 1:00:00.
        assertEquals(3600000, prefs.getTimeSleep());
        assertEquals("1:00:00", ((TextView) dialog.findViewById(R.id.txt_minute)).getText().toString());

        ((Switch) dialog.findViewById(R.id.switch_time)).setChecked(true);
        // Checking the switch saves the enabled flag and makes the timer-start action the newest
        // broadcast.
        assertTrue(prefs.isEnableSleep());
        List<String> actions = broadcastActions();
        assertEquals("action.it.com.change.statusbar.timer.start", actions.get(actions.size() - 1));
    }

    @Test
    public void floatingSizeMenuStoresPickAndBroadcasts() {
        MainActivityFloatingWebview main = openMain();
        shadowOf(main).clickMenuItem(R.id.action_floating_size);
        // Row 3 is Large; it is stored as the index 3 and announced with the size-changed
        // broadcast.
        pickSize(latestDialog(), 3);
        assertEquals(3, new AppPreferences(main).getFloatingSize());
        assertTrue(broadcastActions().contains("action.it.com.INTENT_PLAYER_SIZE_CHANGED"));
    }

    @Test
    public void newAppDialogShowsItsAppAgainAfterRotation() {
        // Built without the overlay grant and without idling, so this test depends only on the
        // dialog fragment.
        ActivityController<MainActivityFloatingWebview> screen = Robolectric.buildActivity(MainActivityFloatingWebview.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivityFloatingWebview.class).putExtra("strVersionApp", "")).setup();
        new NewAppDialog("file:///notes.png", "com.example.notes", "Takes notes", "Notes")
                .show(screen.get().getSupportFragmentManager(), "dialogupdates");
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity; the fragment manager restores the tagged
        // dialog, which must still show its app name afterwards.
        screen.recreate();
        assertEquals("Notes", ((TextView) latestDialog().findViewById(R.id.tv_appName)).getText().toString());
    }

    @Test
    public void backWithNothingPlayingAsksRateOrExit() {
        MainActivityFloatingWebview main = openMain();
        // With nothing playing, Back shows a dialog whose negative button reads Ok and whose
        // positive button reads Exit; pressing Exit finishes the activity.
        main.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
