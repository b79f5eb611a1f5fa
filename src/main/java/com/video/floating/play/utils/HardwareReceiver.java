/*
 * Wraps a BroadcastReceiver for the system-dialog-close broadcast and forwards the Home and
 * Recents reasons to one listener. The registered flag makes register and unregister safe to
 * repeat, so callers can pair them with lifecycle callbacks that may run more than once.
 */
package com.video.floating.play.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Home and Recents keys through ACTION_CLOSE_SYSTEM_DIALOGS, whose "reason" extra
 * names the key: "homekey" is reported as onHardwareBack, "recentapps" as onHardwareReady.
 * register and unregister may each be called more than once.
 */
public class HardwareReceiver {
    private static final String EXTRA_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";

    private final Context context;
    private Listener listener;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives before setListener, or after the listener is set to null,
            // is dropped. Other reasons, and a missing reason extra, are ignored.
            if (listener == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                return;
            }
            String reason = intent.getStringExtra(EXTRA_REASON);
            if (REASON_HOME_KEY.equals(reason)) {
                listener.onHardwareBack();
            } else if (REASON_RECENT_APPS.equals(reason)) {
                listener.onHardwareReady();
            }
        }
    };

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void register() {
        if (registered) {
            return;
        }
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        registered = true;
    }

    public void unregister() {
        if (!registered) {
            return;
        }
        // The flag is cleared before the call, so even when unregisterReceiver throws, a later
        // register call registers again.
        registered = false;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Already unregistered by the system (e.g. the context was torn down).
        }
    }

    public interface Listener {
        void onHardwareReady();

        void onHardwareBack();
    }
}
