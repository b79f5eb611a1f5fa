// Stand-in for the Facebook Audience Network SDK's AdSettings: test-device registration, which
// the stand-ins have no use for.
package com.facebook.ads;

public class AdSettings {
    private AdSettings() {
    }

    /**
     * Ignores the hash, unlike the SDK, which registers that device for test ads.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
