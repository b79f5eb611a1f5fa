/*
 * Runs the sleep-timer countdown in a Service so it keeps going while activities come and go. The
 * receiver starts or cancels the count; tick reports the time left and reschedules itself on the
 * main Handler until the time runs out, then turns the sleep preference off and sends a stop to
 * the floating player. counting, total and endAt are shared between the receiver and tick, and
 * cancel removes any pending tick before a new count starts.
 */
package com.video.floating.play.ytubedata;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import unnamed.AppPreferences;

/**
 * The sleep timer. SleepTimerDialog sends action.it.com.change.statusbar.timer.start whenever it opens
 * or changes while the timer is enabled, and a.action.it.com.sleep.end when it is off. While counting,
 * action.it.com.timer.sender reports the milliseconds left ("timer") about once a second; at zero the
 * player stops and the timer is switched off.
 */
public class ServiceFloating extends Service {

    private static final String TIMER_START = "action.it.com.change.statusbar.timer.start";
    private static final String TIMER_END = "a.action.it.com.sleep.end";
    private static final String TIMER_SENDER = "action.it.com.timer.sender";

    private AppPreferences prefs;
    /**
     * Runs on the main looper, so tick and the receiver never run at the same time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean counting;
    /**
     * Uptime in ms at which the count ends. total is the length it was started with, in ms.
     */
    private long endAt;
    private int total;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new AppPreferences(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(TIMER_START);
        filter.addAction(TIMER_END);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a receiver registered at runtime must state whether other apps may
            // reach it. Here only this app's broadcasts get through.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Removes pending ticks before unregistering, so no stop is sent after the service is
        // gone.
        cancel();
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TIMER_START.equals(intent.getAction())) {
                // The dialog sends "start" each time it opens: a running count of the same time goes on.
                if (prefs.isEnableSleep() && !(counting && total == prefs.getTimeSleep())) {
                    cancel();
                    total = prefs.getTimeSleep();
                    // uptimeMillis is the clock Handler delays use, so endAt and the tick delays
                    // agree.
                    endAt = SystemClock.uptimeMillis() + total;
                    counting = true;
                    // The first tick runs at once, so the time left is reported without a
                    // one-second wait.
                    tick.run();
                }
            } else if (TIMER_END.equals(intent.getAction())) {
                cancel();
            }
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Time left, never negative. The delay of min(1000, left) makes the last tick land on
            // the end: 2500 ms left posts ticks after 1000, 1000 and 500 ms, and the last one sees
            // 0.
            long left = Math.max(0, endAt - SystemClock.uptimeMillis());
            Intent timer = new Intent(TIMER_SENDER);
            timer.putExtra("timer", (int) left);
            sendBroadcast(timer);
            if (left > 0) {
                handler.postDelayed(this, Math.min(1000, left));
            } else {
                // The timer fires only once: the preference is switched off, so a later start
                // broadcast does nothing until sleep is enabled again.
                counting = false;
                prefs.setEnableSleep(false);
                Intent stop = new Intent(ServiceFloating.this, ServicePlayerFloatingWebView.class);
                stop.setAction(ServicePlayerFloatingWebView.ACTION_STOP);
                try {
                    startService(stop);
                } catch (IllegalStateException e) {
                    // Android 8+ refuses starts from the background: stopping the service stops it too.
                    stopService(new Intent(ServiceFloating.this, ServicePlayerFloatingWebView.class));
                }
            }
        }
    };

    private void cancel() {
        counting = false;
        handler.removeCallbacks(tick);
    }
}
