/*
 * Posts a refresh_token grant, with the app's client id, as a form to the given endpoint, and
 * parses the reply body as JSON. Every failure gives null: no refresh token, a non-2xx status, an
 * empty body, a network error or unparsable JSON. Callers therefore only need a null check, and
 * the call blocks the caller's thread for up to the 15 s timeouts.
 */
package unnamed;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Trades a refresh token for a new access token at the token endpoint. Runs synchronously, off the UI thread.
 */
public class TokenRequest {

    public JSONObject requestToken(String tokenEndpoint, String refreshToken) {
        // A null token returns before any client or request is built, so no network call is made.
        if (refreshToken == null) {
            return null;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(tokenEndpoint)
                .post(new FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("refresh_token", refreshToken)
                        .add("client_id", AuthConstants.CLIENT_ID)
                        .build())
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            return null;
        }
    }
}
