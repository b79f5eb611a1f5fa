// Stand-in for the Facebook Audience Network SDK's AdError: the reason handed to onError. The
// stand-ins only ever report "no fill".
package com.facebook.ads;

/**
 * Carries only a message, unlike the SDK's AdError, which also carries an error code read by
 * getErrorCode.
 */
public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
