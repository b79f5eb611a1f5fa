// Stand-in for the Google Mobile Ads SDK's MobileAds: SDK start-up, with nothing to start. a() is
// the name initialize() had in the original app's obfuscated build; the code calls both.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }

    /**
     * Same as {@link #initialize(Context, String)}.
     */
    public static void a(Context context, String applicationId) {
        initialize(context, applicationId);
    }
}
