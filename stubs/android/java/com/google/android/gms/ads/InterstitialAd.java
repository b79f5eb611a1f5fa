// Stand-in for the Google Mobile Ads SDK's InterstitialAd. Every load answers "no ad" through
// AdListener.onAdFailedToLoad, posted on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading = false;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignores the id; the SDK's InterstitialAd keeps it and throws IllegalStateException if loadAd
     * runs without one.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * Never loaded, since no ad is served.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Loading between loadAd and the delivery of its failure.
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * There is never a loaded ad to show.
     */
    public void show() {
    }
}
