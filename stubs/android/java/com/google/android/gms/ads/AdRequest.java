// Stand-in for the Google Mobile Ads SDK's AdRequest.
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
         * Drops the id, where the SDK's builder adds it so that device gets test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
