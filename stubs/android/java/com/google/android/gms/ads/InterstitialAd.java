// Stand-in for the Google Mobile Ads SDK's InterstitialAd. Every load answers "no ad" through
// AdListener.onAdFailedToLoad, posted on the main thread. Obfuscated names from the original
// app's build: a(String) setAdUnitId, a(AdListener) setAdListener, a(AdRequest) loadAd,
// a() isLoaded, b() isLoading, c() show.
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

    public void setAdUnitId(String adUnitId) {
    }

    public void a(String adUnitId) {
        setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void a(AdListener listener) {
        setAdListener(listener);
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

    public void a(AdRequest request) {
        loadAd(request);
    }

    /**
     * isLoaded: never, since no ad is served.
     */
    public boolean a() {
        return false;
    }

    /**
     * isLoading: between loadAd and the delivery of its failure.
     */
    public boolean b() {
        return loading;
    }

    /**
     * show: there is never a loaded ad to show.
     */
    public void c() {
    }
}
