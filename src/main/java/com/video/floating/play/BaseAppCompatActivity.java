/*
 * Base activity that other screens extend; it manages music-stream volume, window fullscreen,
 * status bar color, orientation locking and a sleep-timer dialog. onCreate builds AppPreferences
 * and a PlaybackController, records the current and maximum volume, attaches a HardwareReceiver
 * and registers one BroadcastReceiver, and onDestroy unregisters both. That receiver sends each
 * app action to a private handler. The handlers share state in fullScreen and screenLocked, while
 * paused follows the lifecycle so only a resumed screen opens the sleep dialog. Volume keys are
 * handled here too, and each new level is broadcast back to other screens.
 */
package com.video.floating.play;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.video.floating.play.object.VideoObject;
import com.video.floating.play.utils.HardwareReceiver;
import com.video.floating.play.ytubedata.ServicePlayerFloatingWebView;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CancellableTask;
import android.support.v4.content.ContextCompat;
import unnamed.PlaybackController;
import unnamed.SleepTimerDialog;

/**
 * Abstract, so only subclasses are created; each live subclass instance registers its own
 * receivers, so one broadcast reaches every open screen.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity implements HardwareReceiver.Listener {

    private AudioManager audioManager;
    private AppPreferences settings;
    /**
     * Non-null from initHardwareReceiver until onDestroy; the null check there keeps a second call
     * from registering a second receiver.
     */
    HardwareReceiver hardwareReceiver;
    protected Activity activity;
    /**
     * Cleared in onResume and set in onPause and onStop; public, so code outside the class can
     * tell whether this screen is in the foreground.
     */
    public boolean paused = false;
    private boolean fullScreen = false;
    /**
     * True between lockOrientation and unlockOrientation; while set, rotateScreen refuses to
     * rotate and lockOrientation does nothing.
     */
    private boolean screenLocked = false;
    PlaybackController playbackController;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.activity = this;
        settings = new AppPreferences(this);

        playbackController = new PlaybackController(this);

        // settings must exist before setupVolume, which stores the levels in it; the receiver is
        // registered last, once every field its branches read is set.
        setupVolume();
        initHardwareReceiver();
        registerActionReceiver();
    }

    private void setupVolume() {
        audioManager = (AudioManager) (getSystemService(Context.AUDIO_SERVICE));
        assert audioManager != null;
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Persists the STREAM_MUSIC range and level in AppPreferences, for example max 15 and
        // current 7.
        settings.setMaxVolume(maxVolume);
        settings.setCVolume(currentVolume);
    }

    private void initHardwareReceiver() {
        if (null == hardwareReceiver) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    private void registerActionReceiver() {

        IntentFilter filterStatus = new IntentFilter();
        filterStatus.addAction("action.it.com.change.statusbar.color"); // reset background status bar
        filterStatus.addAction("action.it.com.timer.showdialog.sleep");
        filterStatus.addAction("action.it.com.is.screen");
        filterStatus.addAction("action.it.com.change.view");
        filterStatus.addAction("action.it.com.INTENT_LOCK_SCREEN"); // Lock screen. Cannot rotate screen
        filterStatus.addAction("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN"); // Unlock screen.
        filterStatus.addAction("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN"); // rotate screen
        filterStatus.addAction("action.it.com.ACTION_FORCE"); // stop app and close all
        filterStatus.addAction("action.it.com.notification.close");
        filterStatus.addAction("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE"); // add video to playlist
        filterStatus.addAction("action.it.INTENT_CHANGE_AUDIO_MANAGE_VOLUME"); // change main volume
        registerAppReceiver(actionReceiver, filterStatus);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
        // are not delivered; earlier versions lack that flag and use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Field initializer, so the receiver exists before onCreate registers it; context-registered
     * receivers run on the main thread by default.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE".equals(action)) {
                // Expects a VideoObject under videoObject; a missing extra passes null to
                // setVideo.
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                playbackController.setVideo(videoObject);
                playbackController.showDialog();
            } else if ("action.it.com.change.statusbar.color".equals(action)) {
                setStatusBarColor(settings.isColored());
            } else if ("action.it.com.timer.showdialog.sleep".equals(action)) {
                onSleepTimer();
            } else if ("action.it.com.is.screen".equals(action)) {
                fullScreen = intent.getBooleanExtra("isScreen", false);
                updateFullScreen();
            } else if ("action.it.com.change.view".equals(action)) {
                boolean isChange = intent.getBooleanExtra("change", false);
                // Only change=true starts the delay; the delayed broadcast carries change=false,
                // so when it returns to this branch it stops instead of starting another
                // two-second wait.
                if (isChange) {
                    sendChangeViewDelayed(2000);
                }
            } else if ("action.it.com.INTENT_LOCK_SCREEN".equals(action)) {
                if (!screenLocked) {
                    lockOrientation();
                } else {
                    unlockOrientation();
                }
            } else if ("action.it.com.notification.close".equals(action)) {
                try {
                    stopService(new Intent(getApplicationContext(), ServicePlayerFloatingWebView.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            } else if ("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // Unlocks only when AppUtils.isAutoRotateEnabled returns true; otherwise the lock
                // and screenLocked stay as they are.
                if (AppUtils.isAutoRotateEnabled(activity)) {
                    unlockOrientation();
                }
            } else if ("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                rotateScreen();
            } else if ("action.it.com.ACTION_FORCE".equals(action)) {
                // finish alone ends only this screen; System.exit(0) then ends the whole process,
                // so screens that have not yet handled this broadcast never do.
                finish();
                System.exit(0);
            } else if ("action.it.INTENT_CHANGE_AUDIO_MANAGE_VOLUME".equals(action)) {
                // A missing kVolume extra sets the music volume to 0; flags 0 changes it without
                // showing the system volume panel.
                int kVolume = intent.getIntExtra("kVolume", 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, kVolume, 0);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(actionReceiver);

        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
    }

    @Override
    public void onHardwareReady() {

    }

    @Override
    public void onHardwareBack() {
        // A hardware back event closes the screen directly, bypassing onBackPressed and any
        // subclass override of it.
        finish();
    }

    /**
     * isDark picks black, otherwise colorPrimaryDark. Both paths add
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clear FLAG_TRANSLUCENT_STATUS, since a window shows
     * its status bar color only when it draws the bar background and the bar is not translucent.
     * Below API 21 nothing changes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarColor(boolean isDark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isDark) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        playbackController.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onStop both pause the controller, so going to the background calls it twice;
        // paused stays true until the next onResume.
        playbackController.onPause();
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        playbackController.onPause();
        paused = true;
    }

    /**
     * Fullscreen is on only when fullScreen is set and the configuration is landscape; every other
     * case clears the flag. For example, fullScreen true in portrait clears it.
     */
    private void updateFullScreen() {
        if (fullScreen) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the saved fullScreen choice for the new orientation: with fullScreen true,
        // turning to portrait clears the flag and turning back to landscape sets it again.
        updateFullScreen();
    }

    private void lockOrientation() {

        if (!screenLocked) {
            // Combines the configuration's portrait or landscape with the display rotation to
            // choose the exact side to pin. Example: landscape at rotation 270 gives
            // REVERSE_LANDSCAPE, landscape at rotation 90 gives LANDSCAPE.
            int currentOrientation = getResources().getConfiguration().orientation;
            int orientation = getWindowManager().getDefaultDisplay().getOrientation();

            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_90) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (orientation == Surface.ROTATION_180 || orientation == Surface.ROTATION_270) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }

            // Set even when the configuration is neither portrait nor landscape and nothing was
            // requested, so the next LOCK_SCREEN action unlocks.
            screenLocked = true;
        }
    }

    private void unlockOrientation() {
        // Only landscape gets a new request, plain LANDSCAPE; in portrait the earlier requested
        // orientation stays and only screenLocked changes, which lets rotateScreen work again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        screenLocked = false;
    }

    private void rotateScreen() {

        // Flips portrait to landscape and landscape to portrait; any other configuration requests
        // nothing.
        if (!screenLocked) {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } else {
            Toast.makeText(activity, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendChangeViewDelayed(final int milliseconds) {
        // doWork only waits the given number of milliseconds; the broadcast is sent from
        // onFinished after that wait.
        CancellableTask cancellableTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                try {
                    Thread.sleep(milliseconds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                Intent intent = new Intent("action.it.com.change.view");
                intent.putExtra("change", false);
                sendBroadcast(intent);
            }
        };
        cancellableTask.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // In landscape the level changes silently; otherwise FLAG_SHOW_UI shows the system
            // volume panel.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }

            broadcastVolume();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }

            broadcastVolume();
        }
        // Returns true for every key code, so no key, including ones not handled above, reaches
        // the default handling in super.onKeyDown.
        return true;
    }

    private void broadcastVolume() {
        // Read after the adjustment, so the broadcast carries the new level, for example 8 after
        // one raise from 7.
        int kVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Intent intentUpdate = new Intent("action.it.INTENT_SET_CURRENT_VOLUME");
        intentUpdate.putExtra("kVolume", kVolume);
        sendBroadcast(intentUpdate);
    }

    private void onSleepTimer() {
        FragmentManager fm = getSupportFragmentManager();
        // every live screen receives the request: one dialog, on the resumed screen
        if (paused || fm.findFragmentByTag("datetimes") != null) return;
        SleepTimerDialog dialogFragment = new SleepTimerDialog();
        // showNow commits the fragment at once, so a request arriving right after finds the
        // datetimes tag and returns.
        dialogFragment.showNow(fm, "datetimes");
    }
}
