// Stand-in for the Google Mobile Ads SDK's AdListener. The original app's obfuscated build named
// onAdLoaded a(), onAdClosed c() and onAdFailedToLoad(int) a(int), and the code overrides both
// spellings of the failure, so onAdFailedToLoad(int) hands on to a(int). The stand-ins only ever
// call onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {
    }

    /**
     * onAdLoaded.
     */
    public void a() {
    }

    /**
     * onAdClosed.
     */
    public void c() {
    }

    /**
     * onAdFailedToLoad under its obfuscated name.
     */
    public void a(int errorCode) {
    }

    public void onAdFailedToLoad(int errorCode) {
        a(errorCode);
    }
}
