// Stand-in for the Facebook Audience Network SDK's AudienceNetworkAds: SDK start-up. Nothing to
// start, and the app never runs in an ads process.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }

    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
