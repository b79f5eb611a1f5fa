/*
 * Constants only, with no behaviour; a sign-in built from them must use the same client id and
 * redirect for both the authorisation step and the token step.
 */
package unnamed;

/**
 * Google's OAuth endpoints, the redirect URI that the manifest registers for AppAuth, and the app's client id.
 */
public class AuthConstants {

    public static final String AUTHORIZATION_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth";

    /**
     * Where the authorisation code is exchanged for tokens.
     */
    public static final String TOKEN_ENDPOINT = "https://www.googleapis.com/oauth2/v4/token";

    public static final String REDIRECT_URI = "com.video.floating.play:/oauth2redirect";

    public static final String CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
}
