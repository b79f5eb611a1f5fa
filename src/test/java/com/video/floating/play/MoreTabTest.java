/*
 * Exercises the four lists on the More page of the main screen: account, library, setting and
 * about. rows opens the screen and switches to More at most once per test instance, so tap, title
 * and nextStarted all share that activity. JUnit creates a fresh instance for every test, so each
 * test starts from a new screen. tap clicks a row's item view and then idles, and nextStarted
 * reduces the next started intent to a comparable string.
 */
package com.video.floating.play;

import static com.video.floating.play.MainScreenTest.broadcastActions;
import static com.video.floating.play.MainScreenTest.latestDialog;
import static com.video.floating.play.MainScreenTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.video.floating.play.account.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppPreferences;

/** The More tab's account, library, setting and about rows, on the main screen as the app opens it. */
@RunWith(AppTestRunner.class)
public class MoreTabTest {

    /**
     * Stays null until the first rows call, so code that reads main directly needs a rows or tap
     * call first.
     */
    private MainActivityFloatingWebview main;

    private RecyclerView rows(int listId) {
        if (main == null) {
            main = openMain();
            main.findViewById(R.id.ll_bottom_more).performClick();
            // Idles after switching to More so the page's lists are bound before rows are looked
            // up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main.findViewById(listId);
    }

    private void tap(int listId, int position) {
        RecyclerView list = rows(listId);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be tapped without a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(int listId, int position) {
        return ((TextView) rows(listId).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.txt_title)).getText().toString();
    }

    private String nextStarted() {
        Intent i = shadowOf(main).getNextStartedActivity();
        // An explicit intent gives its class name; an implicit one gives its action, a space and
        // its data, such as android.intent.action.VIEW followed by the store details URL.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
    }

    @Test
    public void signedOutAccountRowsAskForSignInAndMainOpensAuth() {
        // Signed out, the account list has 6 rows, from What To Watch to Signin with Youtube.
        assertEquals(6, rows(R.id.recycleViewAccount).getAdapter().getItemCount());
        assertEquals("What To Watch", title(R.id.recycleViewAccount, 0));
        assertEquals("Signin with Youtube", title(R.id.recycleViewAccount, 5));
        // Rows 0, 3 and 5 each send the sign-in broadcast and start AuthActivity.
        for (int row : new int[] {0, 3, 5}) {
            tap(R.id.recycleViewAccount, row);
            assertEquals("action.music.ytfor.signin.account", broadcastActions().get(broadcastActions().size() - 1));
            assertEquals(AuthActivity.class.getName(), nextStarted());
        }
    }

    @Test
    public void libraryRowsOpenFavoriteHistoryAndMyPlaylist() {
        tap(R.id.recycleViewData, 0);
        assertEquals(FavoriteActivity.class.getName(), nextStarted());
        tap(R.id.recycleViewData, 1);
        assertEquals(HistoryActivity.class.getName(), nextStarted());
        tap(R.id.recycleViewData, 2);
        assertEquals(MyPlaylistActivity.class.getName(), nextStarted());
    }

    @Test
    public void settingRowsFloatingSizeAfterAdFlowAndSleepTimer() {
        // a fresh start tries this row's ad (AdMob) first: once no ad came, the size dialog follows
        rows(R.id.recycleViewSetting);
        // A fresh start first tries this row's ad: the counter becomes 1, and with no ad the size
        // dialog is the only one showing.
        tap(R.id.recycleViewSetting, 0);
        assertEquals(1, new AppPreferences(main).getCadsFloatSetting());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        AlertDialog size = latestDialog();
        // On a fresh start the checked row is Normal.
        assertEquals("Normal", size.getListView().getAdapter().getItem(size.getListView().getCheckedItemPosition()));
        size.dismiss();

        tap(R.id.recycleViewSetting, 0);
        // A second tap builds a new dialog object rather than reshowing the dismissed one.
        assertTrue(latestDialog() != size);
        latestDialog().dismiss();

        // The sleep row shows the timer dialog and also adds a fragment tagged datetimes.
        tap(R.id.recycleViewSetting, 1);
        assertNotNull(latestDialog().findViewById(R.id.seek_timer));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("datetimes"));
    }

    @Test
    public void aboutRowsRateShareFeedbackMoreAppsAndAbout() throws Exception {
        String store = "https://play.google.com/store/apps/";
        tap(R.id.recycleViewAbout, 0);
        assertEquals(Intent.ACTION_VIEW + " " + store + "details?id=com.video.floating.play", nextStarted());
        tap(R.id.recycleViewAbout, 1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        tap(R.id.recycleViewAbout, 2);
        Intent mail = shadowOf(main).getNextStartedActivity();
        // Feedback is a mailto SENDTO intent whose subject carries the app name.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Feedback for " + main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        tap(R.id.recycleViewAbout, 3);
        // More apps opens the store's developer page; only the prefix is checked.
        assertTrue(nextStarted().startsWith(Intent.ACTION_VIEW + " " + store + "developer?id="));

        tap(R.id.recycleViewAbout, 4);
        AlertDialog about = latestDialog();
        // The version name comes from the package manager, so the about text is compared with the
        // installed package's version.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertNotNull(version);
        assertTrue(texts(about.getWindow().getDecorView()).contains(main.getString(R.string.app_name)));
        assertTrue(texts(about.getWindow().getDecorView()).contains("Version : " + version));
    }

    /**
     * Collects text depth-first from every TextView, including subclasses such as Button,
     * recursing through ViewGroups; other views add nothing.
     */
    private static java.util.List<String> texts(android.view.View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(texts(g.getChildAt(i)));
            }
        }
        return out;
    }
}
