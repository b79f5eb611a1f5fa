// Stand-in for the Facebook Audience Network SDK's AdListener: the callbacks of a banner AdView.
// The stand-ins only ever call onError.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
