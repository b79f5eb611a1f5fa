// Stand-in for the Google Mobile Ads SDK's AdRequest. In the original app's obfuscated build the
// Builder's addTestDevice was b(String) and build() was a(); the code calls a() and build().
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * The code the stand-ins report with every failure: no ad to serve.
     */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        /**
         * addTestDevice.
         */
        public Builder b(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }

        /**
         * Same as {@link #build()}.
         */
        public AdRequest a() {
            return build();
        }
    }
}
