/*
 * Drives the account features end to end under Robolectric. Each test signs in against
 * GoogleServer, either through the real AppAuth screens or directly with signIn, then opens the
 * app's activities and checks the preferences, lists, broadcasts, toasts and dialogs that result.
 * Background loads post their results to the main looper, so tests never assert right after an
 * action. They poll with await, or with step when they must stop before a reply is handled.
 * Several tests hold a screen's repository lock to keep a load pending while they scroll or
 * broadcast. The server is reset before each test, and AppTestRunner joins app threads and closes
 * the database after each, so tests share no data.
 */
package com.video.floating.play;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.video.floating.play.account.AuthActivity;
import com.video.floating.play.object.ChannelObject;
import com.video.floating.play.object.VideoObject;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RedirectUriReceiverActivity;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.GoogleServer;
import unnamed.AppPreferences;
import unnamed.AuthConstants;
import unnamed.ChannelListAdapter;
import unnamed.PlaylistRepository;
import unnamed.PlaylistSummaryAdapter;
import unnamed.TokenRequest;
import unnamed.VideoListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in account's jobs, through the app's screens against the stand-in server. */
@RunWith(AppTestRunner.class)
public class AccountTest {
    /**
     * The display name of the server's signed-in user; tests compare both the saved name and the
     * account row's text against it.
     */
    static final String USER = "Robin Tinker";
    /**
     * Tests find this playlist by id, in the playlist screen and in the add-to-playlist dialog, so
     * they do not depend on where it sits in the list.
     */
    static final String ROAD_TRIP = "PLYxqew88AD3dnbyJVSEDONUsSDDFRFIFI"; // one of the user's playlists, 6 videos

    AppPreferences prefs;

    @Before
    public void setUp() {
        // Resetting before every test keeps the counts the tests assert fixed, such as 22
        // playlists and 24 liked videos, whatever earlier tests deleted or added.
        GoogleServer.reset();
        prefs = new AppPreferences(app());
    }

    @Test
    public void signInFromAccountRowThroughTheAuthorizationPage() throws Exception {
        installBrowser();
        shadowOf((RestrictionsManager) app().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        MainActivityFloatingWebview main = Robolectric.buildActivity(MainActivityFloatingWebview.class).setup().get();
        // Clearing the starts made during the main screen's setup means nextStarted below only
        // sees what the row click launches.
        shadowOf(app()).clearNextStartedActivities();
        // Row 0 of the account list starts sign-in; row 5, checked at the end, is the account row.
        clickRow((RecyclerView) main.findViewById(R.id.recycleViewAccount), 0);

        Intent auth = nextStarted(AuthActivity.class.getName());
        // Robolectric records started activities without running them, so the chain is replayed by
        // hand: AuthActivity starts AppAuth's management activity, which in turn opens the
        // authorization page.
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        ActivityController<AuthorizationManagementActivity> flow = Robolectric.buildActivity(
                AuthorizationManagementActivity.class, nextStarted(AuthorizationManagementActivity.class.getName())).setup();
        // The page intent is the next start after the management activity, and its data is the
        // full authorization URL the app built.
        String page = shadowOf(app()).getNextStartedActivity().getData().toString();
        assertTrue(page, page.startsWith(AuthConstants.AUTHORIZATION_ENDPOINT));
        // authorize plays the user's consent on that URL and returns the redirect URI carrying the
        // code.
        String redirect = GoogleServer.authorize(page);
        // Pausing the flow matches the browser coming to the front. The redirect receiver then
        // restarts the management activity, which delivers the answer once it gets the new intent
        // and resumes.
        flow.pause();
        Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup();
        flow.newIntent(nextStarted(AuthorizationManagementActivity.class.getName())).resume();
        Intent response = shadowOf(app()).getNextStartedActivity(); // the answer, as the system hands it on
        assertEquals("com.video.floating.play.HANDLE_AUTHORIZATION_RESPONSE", response.getAction());
        assertEquals(redirect, response.getDataString());
        // Resolving through the package manager checks that the manifest really routes this action
        // to a screen, rather than starting an expected activity directly.
        ResolveInfo handler = app().getPackageManager().resolveActivity(response, 0);
        assertNotNull("no screen takes the answer", handler);
        Robolectric.buildActivity(Class.forName(handler.activityInfo.name).asSubclass(Activity.class), response).setup();

        // The connected flag and the cached playlists are set by background work after the
        // redirect. Waiting for both means the whole chain finished before the name, the 22
        // playlists and the success broadcast are checked.
        await(() -> prefs.isConnected() && prefs.getPlaylist() != null);
        assertEquals(USER, prefs.getName());
        assertEquals(22, prefs.getPlaylist().size());
        assertTrue(broadcastSent("action.music.ytfor.login.success"));
        // Once signed in, row 5 shows the user's name and offers sign-out.
        assertEquals(USER, rowText(main, 5, R.id.txt_email));
        assertEquals("Sign out", rowText(main, 5, R.id.txt_title));
    }

    @Test
    public void accountVideoListsPageDeleteALikeAndPlay() throws Exception {
        signIn(prefs);
        // Each entry is a list name and the total the server holds for it. The first page always
        // shows 20 items, and scrolling to the end loads the rest; for example, Liked Videos goes
        // from 20 to 24.
        for (String[] list : new String[][]{{"What To Watch", "22"}, {"Uploaded", "21"}, {"Liked Videos", "24"}}) {
            ActivityController<VideoYoutubeActivity> controller = Robolectric.buildActivity(VideoYoutubeActivity.class,
                    new Intent(app(), VideoYoutubeActivity.class).putExtra("playlistName", list[0])).setup();
            VideoYoutubeActivity screen = controller.get();
            RecyclerView rows = screen.findViewById(R.id.card_recycler_view);
            VideoListAdapter adapter = (VideoListAdapter) rows.getAdapter();
            await(() -> adapter.getItemCount() == 20);
            // Scrolling far past the end is what triggers the next page load.
            rows.scrollBy(0, 100000);
            // Also waiting for no null entry means every counted item is filled in, not just
            // counted.
            await(() -> adapter.getItemCount() == Integer.parseInt(list[1]) && !adapter.getVideos().contains(null));
            if (list[0].equals("Liked Videos")) {
                // Checked before the broadcast, because a receiver registered twice would remove
                // the video twice.
                assertRegisteredOnceEach(REMOVE);
                assertTrue((registrations(REMOVE).get(0).flags & Context.RECEIVER_NOT_EXPORTED) != 0); // app's own only
                VideoObject first = adapter.getVideos().get(0);
                app().sendBroadcast(new Intent("action.music.ytfor.remove.video.account").putExtra("videoObject", first));
                await(() -> ShadowToast.showedToast("Remove video from list success!"));
                // The count drops back to 20, the first page's size, and not to 23, so the removal
                // is followed by a reload of the list.
                await(() -> adapter.getItemCount() == 20);
                assertFalse(ids(adapter.getVideos()).contains(first.getVideoId()));
                // Clicking row 3 must broadcast a play request whose videoPosition extra is that
                // same position.
                clickRow(rows, 3);
                Intent play = lastBroadcast("action.it.com.item.listview.clicked");
                assertEquals(3, play.getIntExtra("videoPosition", -1));
            }
            controller.pause().stop().destroy(); // back: a screen left open would also take the remove broadcast
        }
    }

    @Test
    public void myPlaylistsOpenOneAndDeleteAVideo() throws Exception {
        signIn(prefs);
        MyplaylistYoutubeActivity screen = Robolectric.buildActivity(MyplaylistYoutubeActivity.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.card_recycler_view);
        PlaylistSummaryAdapter playlists = (PlaylistSummaryAdapter) rows.getAdapter();
        // The first page holds 20 playlists; the remaining 2 arrive only after the reload and the
        // scroll to the end below.
        await(() -> playlists.getItemCount() == 20);
        reloadAndScrollToTheEnd(screen, "repository", "action.music.ytfor.reload.youtube.playlist");
        await(() -> playlists.getItemCount() == 22); // the user's 22 playlists: 20, then the next page
        rows.scrollToPosition(0);
        int roadTrip = 0;
        // The playlist is looked up by id because its position among the 22 depends on the
        // server's order.
        while (!playlists.getItems().get(roadTrip).getId().equals(ROAD_TRIP)) {
            roadTrip++;
        }
        clickRow(rows, roadTrip);

        Intent open = nextStarted(VideoDetailsPlaylistYoutubeActivity.class.getName());
        VideoDetailsPlaylistYoutubeActivity details = Robolectric.buildActivity(
                VideoDetailsPlaylistYoutubeActivity.class, open).setup().pause().resume().get();
        RecyclerView videoRows = details.findViewById(R.id.card_recycler_view);
        VideoListAdapter videos = (VideoListAdapter) videoRows.getAdapter();
        await(() -> videos.getItemCount() == 6);
        assertRegisteredOnceEach(REMOVE);
        VideoObject gone = videos.getVideos().get(0);
        app().sendBroadcast(new Intent(REMOVE).putExtra("videoObject", gone));
        // step rather than await stops as soon as the wait toast shows, before the removal's
        // answer is handled.
        step(() -> ShadowToast.showedToast("Please wait process!"));
        AppTestRunner.joinAppThreads(); // removed; the list reloads next
        // Holding the repository's lock blocks the reload that the success starts, so the scroll
        // below happens while that reload is still pending, and the list must still settle at 5.
        synchronized (repository(details, "playlistRepository")) {
            step(() -> ShadowToast.showedToast("Remove video from list success!"));
            videoRows.scrollBy(0, 100000); // while the list reloads
        }
        await(() -> videos.getItemCount() == 5);
        // A new repository reads the playlist again, so this confirms the deletion on the server
        // and not only in the adapter.
        assertFalse(ids(new PlaylistRepository(app()).getPlaylistVideos(ROAD_TRIP)).contains(gone.getVideoId()));
    }

    @Test
    public void subscriptionsOpenAChannelUnsubscribeAndSubscribe() throws Exception {
        signIn(prefs);
        SubscribeYoutubeActivity screen = Robolectric.buildActivity(SubscribeYoutubeActivity.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.card_recycler_view);
        ChannelListAdapter adapter = (ChannelListAdapter) rows.getAdapter();
        await(() -> adapter.getItemCount() == 20);
        reloadAndScrollToTheEnd(screen, "subscriptionRepo", "action.music.ytfor.reload.subscription.account");
        await(() -> adapter.getItemCount() == 22); // the user's 22 subscriptions: 20, then the next page
        rows.scrollToPosition(0);
        ChannelObject channel = adapter.getChannels().get(0);
        // The first channel's subscriber and video counts must be filled in, not left at zero.
        assertTrue(channel.getSubscriberCount() > 0 && channel.getVideoCount() > 0);
        clickRow(rows, 0);

        Intent open = nextStarted(DetailChannelActivity.class.getName());
        DetailChannelActivity detail = Robolectric.buildActivity(DetailChannelActivity.class, open).setup().pause().resume().get();
        // As above, the pause and resume give a second resume before the registration check.
        assertRegisteredOnceEach("action.music.ytfor.logout.account.success");
        View button = detail.findViewById(R.id.btSubscribe);
        // The button's drawable shows the state: the _ok drawable means subscribed and _normal
        // means not. The channel starts as subscribed because it was opened from the subscriptions
        // list.
        await(() -> background(button) == R.drawable.selector_ic_subscribe_ok);
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> background(button) == R.drawable.selector_ic_subscribe_normal);
        VideoObject probe = new VideoObject();
        // A VideoObject carrying only the channel id is enough for isSubscribed.
        probe.setChannelId(channel.getId());
        assertFalse(new PlaylistRepository(app()).isSubscribed(probe));

        // Subscribing needs no confirmation: one click turns the button back.
        button.performClick();
        await(() -> background(button) == R.drawable.selector_ic_subscribe_ok);
        assertTrue(new PlaylistRepository(app()).isSubscribed(probe));

        // a tap while a new page still checks the subscription subscribes once
        assertTrue(new PlaylistRepository(app()).unsubscribe(probe.getSubscriptionId()));
        // Only create() runs, so the screen's own subscription check is still pending when the
        // button is tapped.
        View again = Robolectric.buildActivity(DetailChannelActivity.class, open).create().get().findViewById(R.id.btSubscribe);
        again.performClick();
        await(() -> background(again) == R.drawable.selector_ic_subscribe_ok);
        // Three rounds of joining app threads and draining the looper let any second subscribe
        // request and its reply complete. A second subscribe would show the failure toast asserted
        // against below.
        for (int i = 0; i < 3; i++) { // every answer, a second subscribe's too
            AppTestRunner.joinAppThreads();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowToast.showedToast("Subscribe failed"));
    }

    @Test
    public void addToYoutubePlaylistFromAVideosMenu() throws Exception {
        signIn(prefs);
        // The dialog offers the cached playlists, so the cache is filled from the server first;
        // pickPlaylist reads the same cache to find the row.
        prefs.setPlaylist(new PlaylistRepository(app()).getPlaylistItems());
        FavoriteActivity screen = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        unnamed.PlaylistDialogs.showChoosePlaylistDialog(screen, video("FJors_6ILi8"));
        pickPlaylist(ROAD_TRIP);
        // The reload broadcast follows the add, so once it is seen the server can be checked.
        await(() -> broadcastSent("action.music.ytfor.reload.youtube.playlist"));
        assertTrue(ids(new PlaylistRepository(app()).getPlaylistVideos(ROAD_TRIP)).contains("FJors_6ILi8"));
    }

    @Test
    public void addToYoutubePlaylistFromThePlayerShowsOneDialogOnTheResumedScreen() throws Exception {
        signIn(prefs);
        prefs.setPlaylist(new PlaylistRepository(app()).getPlaylistItems());
        // FavoriteActivity is paused behind a resumed HistoryActivity, and the same request is
        // broadcast twice. Exactly one dialog may show.
        ActivityController<FavoriteActivity> behind = Robolectric.buildActivity(FavoriteActivity.class).setup().pause();
        Robolectric.buildActivity(HistoryActivity.class).setup();
        Intent ask = new Intent("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE")
                .putExtra("videoObject", video("Qfyy_KV5zjR"));
        app().sendBroadcast(ask);
        app().sendBroadcast(ask);
        // Idling delivers both broadcasts and runs whatever the receivers post.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        pickPlaylist(ROAD_TRIP);
        await(() -> broadcastSent("action.music.ytfor.reload.youtube.playlist"));
        assertTrue(ids(new PlaylistRepository(app()).getPlaylistVideos(ROAD_TRIP)).contains("Qfyy_KV5zjR"));
        behind.destroy();
    }

    @Test
    public void addToYoutubePlaylistSignedOutAsksToSignIn() {
        Robolectric.buildActivity(FavoriteActivity.class).setup();
        app().sendBroadcast(new Intent("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE")
                .putExtra("videoObject", video("Qfyy_KV5zjR")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You need to sign into your google account first", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcastSent("action.music.ytfor.signin.account"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aRefusedSignInEndsAndUnreadableUserInformationLeavesTheAccountSignedOut() {
        shadowOf((RestrictionsManager) app().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        prefs.setSignInRunning(true);
        // The ACCESS_DENIED error intent, under the response action, stands for a refused consent;
        // the running flag must be cleared.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, AuthorizationException.AuthorizationRequestErrors
                .ACCESS_DENIED.toIntent().setAction("com.video.floating.play.HANDLE_AUTHORIZATION_RESPONSE")).setup().get();
        assertFalse(prefs.isSignInRunning());

        AuthorizationServiceConfiguration google = new AuthorizationServiceConfiguration(
                Uri.parse(AuthConstants.AUTHORIZATION_ENDPOINT), Uri.parse(AuthConstants.TOKEN_ENDPOINT));
        // An AuthState whose access token the server rejects. fetchUserInfo with it must finish
        // the screen, leave the account disconnected and show the error toast.
        AuthState wrong = new AuthState(google);
        wrong.update(new TokenResponse.Builder(new net.openid.appauth.TokenRequest.Builder(google, AuthConstants.CLIENT_ID)
                .setGrantType("refresh_token").setRefreshToken("1//refresh").build())
                .setAccessToken("ya29.wrong").setTokenType("Bearer").build(), null);
        auth.fetchUserInfo(wrong);
        await(auth::isFinishing);
        assertFalse(prefs.isConnected());
        assertEquals("Fail! An error occurred, please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startingWhileConnectedRefreshesTheAccessToken() throws Exception {
        signIn(prefs);
        String old = prefs.getAccessToken();
        Robolectric.buildActivity(MainActivityFloatingWebview.class).setup();
        // Starting the main screen while connected refreshes the token, so a different access
        // token together with a reloaded playlist cache shows that both happened.
        await(() -> !prefs.getAccessToken().equals(old) && prefs.getPlaylist() != null);
        assertEquals(22, prefs.getPlaylist().size());
    }

    @Test
    public void signOutAfterConfirmRevokesTheToken() throws Exception {
        signIn(prefs);
        String refresh = prefs.getRefreshAccessToken();
        MainActivityFloatingWebview main = Robolectric.buildActivity(MainActivityFloatingWebview.class).setup().get();
        await(() -> prefs.getPlaylist() != null);
        // Row 5 is the account row; clicking it opens the sign-out confirmation.
        clickRow((RecyclerView) main.findViewById(R.id.recycleViewAccount), 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.isConnected());
        // Sign-out clears the access token to the empty string, not to null.
        assertEquals("", prefs.getAccessToken());
        // Revocation may complete after the dialog closes, so the test polls until the old refresh
        // token is refused, which requestToken reports as null.
        await(() -> new TokenRequest().requestToken(AuthConstants.TOKEN_ENDPOINT, refresh) == null);
        assertEquals("Signin with Youtube", rowText(main, 5, R.id.txt_title));
    }

    @Test
    public void aWrongTokenShowsNoResult() {
        prefs.setConnected(true);
        prefs.setAccessToken("ya29.wrong");
        VideoYoutubeActivity screen = Robolectric.buildActivity(VideoYoutubeActivity.class,
                new Intent(app(), VideoYoutubeActivity.class).putExtra("playlistName", "Uploaded")).setup().get();
        await(() -> screen.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        assertEquals("No result", ((TextView) screen.findViewById(R.id.txt_empty)).getText().toString());
    }

    // ---- helpers ----

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in as the stand-in's user without the screens: a code from its page, exchanged for tokens. */
    static void signIn(AppPreferences prefs) throws Exception {
        // The authorization URL is built by hand with the same endpoint, client id and redirect
        // URI the app uses.
        String page = AuthConstants.AUTHORIZATION_ENDPOINT + "?response_type=code&client_id=" + AuthConstants.CLIENT_ID
                + "&redirect_uri=" + Uri.encode(AuthConstants.REDIRECT_URI)
                + "&scope=" + Uri.encode("profile https://www.googleapis.com/auth/youtube");
        // authorize returns the redirect URI, and the code is its query parameter.
        String code = Uri.parse(GoogleServer.authorize(page)).getQueryParameter("code");
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build();
        try (Response r = client.newCall(new Request.Builder().url(AuthConstants.TOKEN_ENDPOINT).post(new FormBody.Builder()
                .add("grant_type", "authorization_code").add("code", code).add("client_id", AuthConstants.CLIENT_ID)
                .add("redirect_uri", AuthConstants.REDIRECT_URI).build()).build()).execute()) {
            // There is no status check: a failed exchange ends in a JSON or missing-key exception,
            // which fails the test.
            JSONObject tokens = new JSONObject(r.body().string());
            prefs.setAccessToken(tokens.getString("access_token"));
            prefs.setRefreshAccessToken(tokens.getString("refresh_token"));
        }
        // The name and connected flag are set directly, and no playlist cache is filled; tests
        // that need one fill it themselves.
        prefs.setName(USER);
        prefs.setConnected(true);
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    static void await(BooleanSupplier done) {
        // The deadline is 20 s. Because the condition is checked before any idling, one that
        // already holds returns without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to post their results between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The screen's repository: its calls are synchronized, so while the test holds it a load started meanwhile waits. */
    static Object repository(Activity screen, String field) throws Exception {
        // getDeclaredField looks only at the screen's own class, so the field must be declared
        // there and not inherited.
        Field repository = screen.getClass().getDeclaredField(field);
        repository.setAccessible(true);
        return repository.get(screen);
    }

    /** Runs the main looper's tasks one at a time until the condition holds: what they started has not answered yet. */
    static void step(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                // With the queue empty, it waits for background threads to post more work.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** AppAuth needs a browser to show the authorization page in. */
    static void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app().getPackageManager()).installPackage(browser);
        ComponentName activity = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        // The filter matches VIEW intents for http and https with the BROWSABLE and DEFAULT
        // categories, which the authorization page intent resolves against.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    static Intent nextStarted(String className) {
        // Pops started activities until one names the class. Intents with no component, such as
        // the page intent, and starts of other classes are discarded and lost to later calls.
        Intent next = shadowOf(app()).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(className))) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        assertTrue("not started: " + className, next != null);
        return next;
    }

    static void clickRow(RecyclerView rows, int position) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so the list is first
        // given an exact 1080 by 4000 size.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs whatever the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String rowText(MainActivityFloatingWebview main, int position, int id) {
        RecyclerView rows = main.findViewById(R.id.recycleViewAccount);
        // Idling first applies pending adapter updates before the rows are laid out and read.
        shadowOf(Looper.getMainLooper()).idle();
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Picks a playlist in the latest "add to playlist" dialog. */
    static void pickPlaylist(String playlistId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's rows follow the cached playlist order, so the id's index in the cache is
        // its row.
        ArrayList<unnamed.VideoItem> cached = new AppPreferences(app()).getPlaylist();
        int position = 0;
        while (!cached.get(position).getId().equals(playlistId)) {
            position++;
        }
        // performItemClick with a null view still calls the list's click listener for that
        // position.
        dialog.getListView().performItemClick(null, position, position);
    }

    static boolean broadcastSent(String action) {
        return lastBroadcast(action) != null;
    }

    static Intent lastBroadcast(String action) {
        // Scans every broadcast sent so far and keeps the last match, so it returns the newest
        // one, or null if none matched.
        Intent last = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }

    static final String REMOVE = "action.music.ytfor.remove.video.account";

    /** Every registration of a receiver that takes the action. */
    static List<ShadowApplication.Wrapper> registrations(String action) {
        List<ShadowApplication.Wrapper> found = new ArrayList<>();
        for (ShadowApplication.Wrapper registration : shadowOf(app()).getRegisteredReceivers()) {
            if (registration.intentFilter.hasAction(action)) {
                found.add(registration);
            }
        }
        return found;
    }

    /** A receiver registered twice would handle each broadcast twice. */
    static void assertRegisteredOnceEach(String action) {
        // The set's add returns false on a second sight of the same receiver, which fails the
        // assertion.
        Set<BroadcastReceiver> receivers = new HashSet<>();
        for (ShadowApplication.Wrapper registration : registrations(action)) {
            assertTrue("registered twice", receivers.add(registration.broadcastReceiver));
        }
    }

    /**
     * A reload broadcast, then a scroll to the list's end before the reload has answered: the reload still ends. Then
     * up and to the end again, for the next page.
     */
    static void reloadAndScrollToTheEnd(Activity screen, String repositoryField, String action) throws Exception {
        RecyclerView rows = screen.findViewById(R.id.card_recycler_view);
        // Holding the lock stalls the reload in the repository, so the spinner shows and the
        // scroll happens while the load is pending.
        synchronized (repository(screen, repositoryField)) {
            app().sendBroadcast(new Intent(action));
            step(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
            rows.scrollBy(0, 100000);
        }
        // The load must still finish, and the spinner go, despite the scroll made during it.
        await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Scrolling up and back down lets the end-of-list trigger fire again now that loading is
        // over, fetching the next page.
        rows.scrollBy(0, -100000);
        rows.scrollBy(0, 100000);
    }

    static int background(View view) {
        // The shadow records the resource id the drawable was made from, which gives a comparable
        // value for the button's state.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static VideoObject video(String id) {
        VideoObject video = new VideoObject();
        video.setVideoId(id);
        return video;
    }

    static ArrayList<String> ids(ArrayList<VideoObject> videos) {
        ArrayList<String> ids = new ArrayList<>();
        for (VideoObject video : videos) {
            // Null entries stay null, so a placeholder row neither throws nor gets dropped.
            ids.add(video == null ? null : video.getVideoId());
        }
        return ids;
    }
}
