// Stand-in for the Google Mobile Ads SDK's MobileAds: SDK start-up, with nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
