// Stand-in for the StartApp SDK's StartAppAd: loadAd always answers "no ad" through
// onFailedToReceiveAd, posted on the main thread, and showAd through adNotDisplayed.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public StartAppAd(Context context) {
    }

    /**
     * This and disableSplash are empty; in the SDK they turn off the ads it would otherwise show
     * on its own.
     */
    public static void disableAutoInterstitial() {
    }

    public static void disableSplash() {
    }

    public void loadAd(final AdEventListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(StartAppAd.this);
                }
            }
        });
    }

    public void showAd(final AdDisplayListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.adNotDisplayed(StartAppAd.this);
                }
            }
        });
    }
}
