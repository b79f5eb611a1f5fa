/*
 * Runs an OAuth authorization-code sign-in through AppAuth against the endpoints in AuthConstants
 * and stores the result in preferences. onCreate loads the saved AuthState and starts a browser
 * request unless that state is authorized or a sign-in is already marked running. The response
 * comes back as the HANDLE_AUTHORIZATION_RESPONSE intent, which onStart or onNewIntent pass to
 * handleAuthResponse. That method exchanges the code for tokens and saves the state, then
 * fetchUserInfo stores the name and tokens, marks the account connected and broadcasts a login
 * success. Managed-app restrictions can supply a login hint or block the screen.
 */
package com.video.floating.play.account;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.video.floating.play.R;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthConstants;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthState;
import unnamed.CancellableTask;
import android.support.v4.content.ContextCompat;
import unnamed.AppPreferences;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

public class AuthActivity extends AppCompatActivity {
    /**
     * Loaded in checkAuthState from the saved JSON; the token exchange builds and saves its own
     * separate instance.
     */
    AuthState authState;
    BroadcastReceiver restrictionsReceiver;
    private static final String LOG_TAG = null;
    /**
     * Comes from the "login_hint" restriction; while it is null, startAuthorization sends no hint.
     */
    protected String loginHint;
    AppPreferences accountPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth_activity);
        accountPrefs = new AppPreferences(this);
        setStatusBarTint(false);

        checkAuthState();
    }

    /**
     * From Lollipop onward, makes the window draw its own status bar background and colors it
     * black or colorPrimaryDark; onCreate always passes false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarTint(boolean isDark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isDark) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restrictions are read again on every resume. The receiver registered here is
        // unregistered in onPause, so the two calls stay paired.
        applyRestrictions();
        registerRestrictionsReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(restrictionsReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity finishes whenever it stops. A returning authorization intent is therefore
        // handled in onStart through getIntent, or in onNewIntent.
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent in a later onStart still returns the intent that
        // started the activity.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action != null) {
            switch (action) {

                case "com.video.floating.play.HANDLE_AUTHORIZATION_RESPONSE":
                    // Handle each authorization response only once
                    if (!intent.hasExtra("USED_INTENT")) {
                        handleAuthResponse(intent);
                        intent.putExtra("USED_INTENT", true);
                    }
                    break;
                default:
                    // do nothing
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();
        handleIntent(intent);
    }



    /**
     * A missing, unreadable or unauthorized saved state starts a new sign-in, unless the
     * preference flag says one is already running.
     */
    private void checkAuthState() {
        Log.e("MainActivity2", "enablePostAuthorizationFlows----> : ");

        authState = loadAuthState();

        if (authState != null && authState.isAuthorized()) {
            Log.e("MainActivity2", "enablePostAuthorizationFlows----> true: ");
        } else {
            if(!accountPrefs.isSignInRunning()) {
                Log.e("MainActivity2", "enablePostAuthorizationFlows----> false: false ");
                startAuthorization();
            }
        }
    }

    private void handleAuthResponse(Intent intent) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);
        // Built from both the response and the error; the token callback updates it and saves it.
        final AuthState authState = new AuthState(response, error);

        if (response != null) {
            Log.i(LOG_TAG, "Handled Authorization Response");
            AuthorizationService service = new AuthorizationService(this);
            // The callback clears the running flag first, so both failure and success end the
            // sign-in. A failure shows a toast and finishes.
            service.performTokenRequest(response.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException exception) {
                    accountPrefs.setSignInRunning(false);
                    if (exception != null) {
                        Log.w(LOG_TAG, "Token Exchange failed", exception);
                        Toast.makeText(AuthActivity.this, "Fail! An error occurred, please try again.", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        if (tokenResponse != null) {
                            authState.update(tokenResponse, exception);
                            saveAuthState(authState);
                            Log.i(LOG_TAG, "Token Response received");

                            // The state has just been saved, so its access token authorizes the
                            // profile request.
                            fetchUserInfo(authState);
                        }
                    }
                }
            });

            service.dispose();

        } else {
            // an error answer, such as access refused on the sign-in page: no sign-in is running
            // any more
            accountPrefs.setSignInRunning(false);
        }
    }

    /**
     * Stored as JSON under AUTH_STATE, which loadAuthState reads back; commit writes to disk
     * before returning.
     */
    private void saveAuthState(AuthState authState) {
        getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE)
                .edit()
                .putString("AUTH_STATE", authState.jsonSerializeString())
                .commit();
    }

    /**
     * Returns null when nothing is stored, the stored string is empty, or the JSON cannot be
     * parsed.
     */
    private AuthState loadAuthState() {

        AuthState authState = null;
        String json = getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE)
                .getString("AUTH_STATE", null);
        if (!TextUtils.isEmpty(json)) {
            try {
                authState = AuthState.jsonDeserialize(json);
            } catch (JSONException jsonException) {
                // unreadable saved state is treated as no state
            }
        }
        return authState;
    }

    public void startAuthorization() {
        // Set before the request opens, so checkAuthState in another instance will not start a
        // second request; the token callback or an error response clears it.
        accountPrefs.setSignInRunning(true);
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(Uri.parse(AuthConstants.AUTHORIZATION_ENDPOINT),
                Uri.parse(AuthConstants.TOKEN_ENDPOINT));

        AuthorizationService service = new AuthorizationService(this);
        Uri redirectUri = Uri.parse(AuthConstants.REDIRECT_URI);

        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfiguration,
                AuthConstants.CLIENT_ID,
                "code", redirectUri);
        builder.setScopes(Arrays.asList(
                "profile",
                "email",
                "https://www.googleapis.com/auth/youtube",
                "https://www.googleapis.com/auth/youtube.force-ssl",
                "https://www.googleapis.com/auth/youtube.readonly"));

        if (getLoginHint() != null) {
            builder.setLoginHint(getLoginHint());
            Log.i(LOG_TAG, String.format("login_hint: %s", getLoginHint()));
        }
        AuthorizationRequest request = builder.build();
        String action = "com.video.floating.play.HANDLE_AUTHORIZATION_RESPONSE";
        Intent postAuthorizationIntent = new Intent(action);
        // Using the request's hash as the request code gives each authorization request its own
        // pending intent, which reopens this activity with the response action.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, request.hashCode(), postAuthorizationIntent, 0);

        service.performAuthorizationRequest(request, pendingIntent);

        service.dispose();
    }

    @SuppressLint("NewApi")
    private void applyRestrictions() {
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

        if (!appRestrictions.isEmpty()) {
            if (appRestrictions.getBoolean("restrictions_pending")) {
                Toast.makeText(this, R.string.restrictions_pending_block_user, Toast.LENGTH_LONG)
                        .show();

                finish();
            } else {

                loginHint = appRestrictions.getString("login_hint");
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void registerRestrictionsReceiver() {
        IntentFilter restrictionsFilter =
                new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // A new receiver is created on every resume; the field always holds the latest one, and
        // onPause unregisters that receiver.
        restrictionsReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        applyRestrictions();
                    }
                };
        registerReceiver(restrictionsReceiver, restrictionsFilter);
    }

    public String getLoginHint() {
        return loginHint;
    }

    /**
     * GETs the Google userinfo endpoint with the access token as a bearer header. Only a
     * successful, parseable reply leads to storing the profile and broadcasting success.
     */
    public void fetchUserInfo(AuthState state) {
        AppPreferences prefs = new AppPreferences(this);
        new CancellableTask(this) {
            JSONObject userInfo;

            @Override
            public void doWork() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://www.googleapis.com/oauth2/v3/userinfo")
                        .addHeader("Authorization", String.format("Bearer %s", state.getAccessToken()))
                        .build();
                String body = "";
                try {
                    Response response = client.newCall(request).execute();
                    // Any exception, whether from the network, the body or the JSON, is printed
                    // and leaves userInfo null, which onFinished reports as a failure.
                    body = response.body().string();
                    // an error answer is not the user's information
                    if (response.isSuccessful()) userInfo = new JSONObject(body);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinished() {
                super.onFinished();
                if (userInfo != null) {
                    // A reply without "name" stores null as the name.
                    String fullName = userInfo.optString("name", null);
                    prefs.setName(fullName);
                    prefs.setAccessToken(state.getAccessToken());
                    prefs.setRefreshAccessToken(state.getRefreshToken());
                    Log.e("AccountUtils.readInformationAccountFromAccessToken(...).new MyAsyncTask() {...}", "onPostExcute----> : ");
                    prefs.setConnected(true);
                    Intent intent = new Intent("action.music.ytfor.login.success");
                    sendBroadcast(intent);
                } else {
                    Toast.makeText(AuthActivity.this, "Fail! An error occurred, please try again.", Toast.LENGTH_SHORT).show();
                }
                // Finishes on both paths, so the screen closes once the profile step succeeds or
                // fails.
                finish();
            }
        }.start();
    }


}
