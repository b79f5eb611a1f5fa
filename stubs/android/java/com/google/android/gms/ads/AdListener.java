// Stand-in for the Google Mobile Ads SDK's AdListener. The stand-ins only ever call
// onAdFailedToLoad.
package com.google.android.gms.ads;

/**
 * Has only three callbacks; the SDK's class also has onAdOpened, onAdLeftApplication and others.
 */
public abstract class AdListener {
    public AdListener() {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
