/*
 * Plays a list of videos in a floating overlay window built around a WebView. The receiver takes a
 * list and an index and calls play. play builds the window on first use through showWindow, loads
 * a small HTML page with the embed player, and records the video in history. The page's JavaScript
 * calls PlayerBridge, which hands control to the main thread, and onVideoEnded picks the next
 * index and calls play again. The main state is shared: root is non-null exactly while the window
 * is attached, videos and position select the current item, and status is mirrored into the
 * floatStatus preference for other components.
 */
package com.video.floating.play.ytubedata;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.video.floating.play.R;
import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;
import java.util.Random;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.VideoManager;

/**
 * The floating player. It waits for action.it.com.item.listview.clicked and plays the chosen video of
 * that list in YouTube's embed player, inside a WebView in an overlay window. The embed page reports
 * the player's state changes back through a JavaScript interface; the end of a video moves on by the
 * repeat and shuffle preferences.
 *
 * "Close" stops playback and removes the window; the service itself stays, so that the next tap on a
 * video plays again (nothing else starts it after MainActivity's start).
 */
public class ServicePlayerFloatingWebView extends Service {

    /** Start command (ServiceFloating at the end of the sleep time): stop playing. */
    public static final String ACTION_STOP = "com.video.floating.play.ytubedata.STOP_PLAYER";
    /** Name of the JavaScript interface the embed page calls. */
    public static final String JS_INTERFACE = "Android";
    /**
     * The video id is appended to this URL in embedPage, after encoding.
     */
    public static final String EMBED_URL = "https://www.youtube.com/embed/";
    /** YouTube IFrame Player API: onStateChange data for "ended". */
    static final int STATE_ENDED = 0;
    /**
     * Window modes. setStatus saves them as floatStatus, and sizeWindow treats any value above
     * STATUS_SMALL as filling the screen.
     */
    static final int STATUS_SMALL = 0;
    static final int STATUS_EXPANDED = 1;
    static final int STATUS_FULL = 2;
    /** Window width in percent of the screen's short side, by AppPreferences.getFloatingSize(). */
    private static final int[] SIZE_PERCENT = {50, 65, 80, 100};

    private AppPreferences prefs;
    private VideoManager videoManager;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    /**
     * Null means no window. stopPlaying sets it back to null, and showWindow then builds a new
     * window with fresh views.
     */
    private View root;
    private WebView webView;
    private TextView titleView;
    private Button expandButton, fullButton, repeatButton, shuffleButton;
    private SeekBar volumeBar;
    /**
     * Replaced as a whole by each list-click broadcast; position indexes into it.
     */
    private ArrayList<VideoObject> videos = new ArrayList<>();
    private int position;
    private int status = STATUS_SMALL;
    /**
     * On the main looper: PlayerBridge posts here because JavaScript calls arrive on another
     * thread and views may only be touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new AppPreferences(this);
        videoManager = new VideoManager(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // no window yet: flags left by a process that ended while playing no longer hold
        prefs.setServices(false);
        // The window mode is reset to small for the same reason.
        prefs.setFloatStatus(STATUS_SMALL);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.item.listview.clicked");
        filter.addAction("action.it.com.INTENT_PLAYER_SIZE_CHANGED");
        filter.addAction("action.it.com.INTENT_FLOAT_SHOW");
        filter.addAction("action.it.com.INTENT_HIDE_FLOATING_FOR_SHOW_ADS");
        filter.addAction("action.it.com.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE");
        filter.addAction("action.it.com.notification.close");
        filter.addAction("action.it.INTENT_SET_CURRENT_VOLUME");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only this app's broadcasts reach the receiver from Android 13 on.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the stop action does anything here; any other start just keeps the service alive.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopPlaying();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters first, so no broadcast can reopen the window while it is being torn down.
        unregisterReceiver(receiver);
        stopPlaying();
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.it.com.item.listview.clicked".equals(action)) {
                ArrayList<VideoObject> list = intent.getParcelableArrayListExtra("videoLists");
                int index = intent.getIntExtra("videoPosition", 0);
                // An out-of-range or missing position is ignored and the current list keeps
                // playing. With three videos, index 3 does nothing.
                if (list != null && index >= 0 && index < list.size()) {
                    videos = list;
                    play(index);
                }
            } else if ("action.it.com.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {
                layoutWindow();
            } else if ("action.it.com.INTENT_FLOAT_SHOW".equals(action)) {
                // setStatus returns early when there is no window or the mode is already small, so
                // the preference is written here as well.
                setStatus(STATUS_SMALL);
                prefs.setFloatStatus(STATUS_SMALL);
            } else if ("action.it.com.INTENT_HIDE_FLOATING_FOR_SHOW_ADS".equals(action)) {
                // Only hides the window; it stays attached and playing, and the next broadcast
                // shows it again.
                if (root != null) root.setVisibility(View.GONE);
            } else if ("action.it.com.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE".equals(action)) {
                if (root != null) root.setVisibility(View.VISIBLE);
            } else if ("action.it.com.notification.close".equals(action)) {
                stopPlaying();
                // Unlike the Close button, this broadcast also stops the service.
                stopSelf();
            } else if ("action.it.INTENT_SET_CURRENT_VOLUME".equals(action)) {
                int volume = intent.getIntExtra("kVolume", 0);
                prefs.setCVolume(volume);
                if (volumeBar != null) {
                    volumeBar.setMax(prefs.getMaxVolume());
                    // setProgress from code reports fromUser false, so the bar's listener does not
                    // send the volume straight back out.
                    volumeBar.setProgress(volume);
                }
            }
        }
    };

    /** Plays videos[index]: shows the window, loads the embed page, writes history. */
    private void play(int index) {
        // position is set before anything else because the click handlers and onVideoEnded read
        // it.
        position = index;
        VideoObject video = videos.get(index);
        // Builds the window only on first use, and titleView and webView are set there, so this
        // call must come before they are used.
        showWindow();
        titleView.setText(video.getTitle());
        // Loads the generated page with youtube.com as its base URL, which becomes the page's
        // origin.
        webView.loadDataWithBaseURL("https://www.youtube.com", embedPage(video.getVideoId()),
                "text/html", "utf-8", null);
        prefs.setServices(true);
        writeHistory(video);
    }

    private void writeHistory(VideoObject video) {
        // Stamps the video with the running counter, then raises the counter. With a counter of 7
        // the video gets history 7 and the next video gets 8, so the newest is largest and sorts
        // first.
        int count = prefs.getCountHistory();
        video.setHistory(count);
        videoManager.saveVideo(video);
        videoManager.updateHistory(video);
        prefs.setCountHistory(count + 1);
        // Tells the history list to reload after the save.
        sendBroadcast(new Intent("action.it.com.refresh.history"));
    }

    /** The YouTube embed player for one video, with the IFrame API reporting state changes. */
    static String embedPage(String videoId) {
        // Uri.encode keeps the id from breaking out of the URL. enablejsapi=1 lets the IFrame API
        // script attach to this iframe, and onYouTubeIframeAPIReady wires onStateChange to the
        // bridge under the JS_INTERFACE name.
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"margin:0;background:#000\">"
                + "<iframe id=\"player\" width=\"100%\" height=\"100%\" frameborder=\"0\" allow=\"autoplay; fullscreen\""
                + " src=\"" + EMBED_URL + Uri.encode(videoId) + "?enablejsapi=1&autoplay=1&playsinline=1\"></iframe>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script>"
                + "<script>var player;function onYouTubeIframeAPIReady(){player=new YT.Player('player',"
                + "{events:{'onStateChange':function(e){" + JS_INTERFACE + ".onStateChange(e.data);}}});}</script>"
                + "</body></html>";
    }

    /** What the embed page calls (on a WebView thread); work is handed to the main thread. */
    public class PlayerBridge {
        /**
         * Only the ended state is acted on; playing, paused, buffering and the other states are
         * ignored.
         */
        @JavascriptInterface
        public void onStateChange(int state) {
            if (state == STATE_ENDED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onVideoEnded();
                    }
                });
            }
        }
    }

    private void onVideoEnded() {
        // A post queued just before Close finds no window and does nothing, so a finished video
        // cannot reopen a closed player.
        if (root == null || videos.isEmpty()) return;
        if (prefs.getRepeat() > 0) {
            play(position);
        } else if (prefs.isRandom() && videos.size() > 1) {
            // Draws from the other videos only, never the current one. With four videos at
            // position 1, next is 0..2 and maps to 0, 2 or 3. The size check matters because
            // nextInt(0) would throw.
            int next = random.nextInt(videos.size() - 1);
            play(next >= position ? next + 1 : next);
        } else {
            // Wraps at the end: position 3 of 4 goes to 0.
            play((position + 1) % videos.size());
        }
    }

    private void showWindow() {
        if (root != null) return;
        // No parent, because the view becomes the root of its own window.
        root = LayoutInflater.from(this).inflate(R.layout.layout_floating_player, null);
        titleView = root.findViewById(R.id.player_title);
        webView = root.findViewById(R.id.player_web);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the embed player and the bridge. Lifting the user-gesture rule
        // lets autoplay start without a tap.
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The name must match what embedPage calls.
        webView.addJavascriptInterface(new PlayerBridge(), JS_INTERFACE);
        expandButton = root.findViewById(R.id.player_expand);
        fullButton = root.findViewById(R.id.player_full);
        repeatButton = root.findViewById(R.id.player_repeat);
        shuffleButton = root.findViewById(R.id.player_shuffle);
        volumeBar = root.findViewById(R.id.player_volume);
        root.findViewById(R.id.player_prev).setOnClickListener(clicks);
        root.findViewById(R.id.player_next).setOnClickListener(clicks);
        root.findViewById(R.id.player_close).setOnClickListener(clicks);
        root.findViewById(R.id.player_lock).setOnClickListener(clicks);
        root.findViewById(R.id.player_sleep).setOnClickListener(clicks);
        root.findViewById(R.id.player_add).setOnClickListener(clicks);
        expandButton.setOnClickListener(clicks);
        fullButton.setOnClickListener(clicks);
        repeatButton.setOnClickListener(clicks);
        shuffleButton.setOnClickListener(clicks);
        // Needs the repeat and shuffle buttons, so it runs after they are found.
        showModes();
        // Max is set before progress, so the saved volume is not clamped by the SeekBar's default
        // max.
        volumeBar.setMax(prefs.getMaxVolume());
        volumeBar.setProgress(prefs.getCVolume());
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores changes made from code, such as the volume broadcast above, so only
                // drags are sent out.
                if (!fromUser) return;
                prefs.setCVolume(progress);
                Intent intent = new Intent("action.it.INTENT_CHANGE_AUDIO_MANAGE_VOLUME");
                intent.putExtra("kVolume", progress);
                sendBroadcast(intent);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // A new window always starts small, whatever mode the last one ended in.
        status = STATUS_SMALL;
        prefs.setFloatStatus(STATUS_SMALL);
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes the window's x and y count from the screen's top-left corner.
        params.gravity = Gravity.TOP | Gravity.START;
        // The size is set before addView, so the window appears at its final size.
        sizeWindow();
        windowManager.addView(root, params);
    }

    private final View.OnClickListener clicks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.player_prev) {
                // Adding size before the modulo avoids a negative index: position 0 of 5 goes to
                // 4.
                play((position - 1 + videos.size()) % videos.size());
            } else if (id == R.id.player_next) {
                play((position + 1) % videos.size());
            } else if (id == R.id.player_close) {
                stopPlaying();
            } else if (id == R.id.player_expand) {
                // From small this expands; from expanded or full it goes back to small.
                setStatus(status == STATUS_SMALL ? STATUS_EXPANDED : STATUS_SMALL);
            } else if (id == R.id.player_full) {
                // Leaving full screen goes to expanded, not small.
                setStatus(status == STATUS_FULL ? STATUS_EXPANDED : STATUS_FULL);
            } else if (id == R.id.player_repeat) {
                // Repeat is stored as an int: on is 1, off is 0, and anything above 0 counts as
                // on.
                prefs.setRepeat(prefs.getRepeat() > 0 ? 0 : 1);
                showModes();
            } else if (id == R.id.player_shuffle) {
                prefs.setRandom(!prefs.isRandom());
                showModes();
            } else if (id == R.id.player_lock) {
                sendBroadcast(new Intent("action.it.com.INTENT_LOCK_SCREEN"));
            } else if (id == R.id.player_sleep) {
                sendBroadcast(new Intent("action.it.com.timer.showdialog.sleep"));
            } else if (id == R.id.player_add) {
                Intent intent = new Intent("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE");
                intent.putExtra("videoObject", videos.get(position));
                sendBroadcast(intent);
            }
        }
    };

    private void showModes() {
        // Labels show the current state of each mode.
        repeatButton.setText(prefs.getRepeat() > 0 ? R.string.player_repeat_on : R.string.player_repeat_off);
        shuffleButton.setText(prefs.isRandom() ? R.string.player_shuffle_on : R.string.player_shuffle_off);
    }

    /** Small window, expanded over the screen, or full screen; floatStatus follows (0 when small). */
    private void setStatus(int newStatus) {
        // Does nothing without a window or when the mode is unchanged, so no broadcasts and no
        // preference write.
        if (root == null || newStatus == status) return;
        // Only entering or leaving full screen is broadcast. Leaving also asks for the screen
        // rotation to be restored. Moving between small and expanded just resizes.
        if (status == STATUS_FULL) {
            sendBroadcast(new Intent("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN"));
            sendFullScreen(false);
        } else if (newStatus == STATUS_FULL) {
            sendFullScreen(true);
        }
        status = newStatus;
        prefs.setFloatStatus(newStatus);
        // The labels name what the next press does.
        expandButton.setText(newStatus == STATUS_SMALL ? R.string.player_expand : R.string.player_small);
        fullButton.setText(newStatus == STATUS_FULL ? R.string.player_exit_full : R.string.player_full);
        layoutWindow();
    }

    /**
     * Sends the same flag under two actions for the components that listen for each.
     */
    private void sendFullScreen(boolean full) {
        Intent rotate = new Intent("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN");
        rotate.putExtra("full", full);
        sendBroadcast(rotate);
        Intent screen = new Intent("action.it.com.is.screen");
        screen.putExtra("isScreen", full);
        sendBroadcast(screen);
    }

    private void sizeWindow() {
        LinearLayout.LayoutParams web = (LinearLayout.LayoutParams) webView.getLayoutParams();
        // Expanded and full fill the screen. A height of 0 with weight 1 makes the WebView take
        // the space the other rows in its LinearLayout leave.
        if (status > STATUS_SMALL) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            web.height = 0;
            web.weight = 1;
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The saved size index is clamped into the table: 5 becomes 3 (100%) and −1 becomes 0
            // (50%).
            int size = Math.max(0, Math.min(SIZE_PERCENT.length - 1, prefs.getFloatingSize()));
            // A percentage of the short side, so the width is the same in either orientation: 1080
            // × 1920 at index 1 gives 1080 × 65 / 100 = 702 px.
            params.width = Math.min(metrics.widthPixels, metrics.heightPixels) * SIZE_PERCENT[size] / 100;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The WebView's height follows from the window width through AppUtils.scaleTo720p.
            web.height = AppUtils.scaleTo720p(params.width);
            web.weight = 0;
        }
        webView.setLayoutParams(web);
    }

    private void layoutWindow() {
        // Size broadcasts that arrive without a window are ignored, because updateViewLayout needs
        // an attached view.
        if (root == null) return;
        sizeWindow();
        windowManager.updateViewLayout(root, params);
    }

    /** Stops playback: leaves full screen, removes the window, clears the services flag. */
    private void stopPlaying() {
        if (root == null) return;
        // Must run while the view is still attached: setStatus lays out the window through
        // updateViewLayout, and it sends the leave-full-screen broadcasts when needed.
        setStatus(STATUS_SMALL);
        windowManager.removeView(root);
        // Destroying the WebView ends the page and its playback.
        webView.destroy();
        // Clearing root marks the window as gone, so the next play builds a new one and late
        // callbacks do nothing.
        root = null;
        webView = null;
        volumeBar = null;
        prefs.setServices(false);
        prefs.setFloatStatus(STATUS_SMALL);
    }
}
