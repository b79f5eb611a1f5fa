/*
 * Start screen that fetches a JSON configuration over HTTP on a CancellableTask, stores its fields
 * in AppPreferences, and then shows a start button. When the task finishes it calls sendStatus(1),
 * and the Handler answers by hiding the progress bar, showing the button and setting ready. After
 * that, either the button or any touch on the main view opens MainActivityFloatingWebview and
 * closes this screen. doWork catches every exception itself, so a failed request still ends
 * normally and leaves earlier settings in place. The versionApp value from the response is passed
 * on to the next activity.
 */
package com.video.floating.play;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CancellableTask;
import android.support.v4.content.ContextCompat;

public class GoMainActivity extends AppCompatActivity implements View.OnTouchListener {
    private AppPreferences settings;
    CancellableTask loadTask;
    private Button startButton;
    /**
     * Set only by the handler once loading has ended; touches on the main view before that do
     * nothing.
     */
    private boolean ready = false;
    private ProgressBar progressBar;
    private View mainView;
    /**
     * Stays empty if the request fails, the body is empty, or versionApp is missing, and is passed
     * on empty in that case.
     */
    private String versionName = "";

    /**
     * Created as a field while the activity is being built, so it is bound to the main thread's
     * looper and may update views. Status 1 is the only code it handles; any other code is
     * ignored.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.getData().getInt("message")) {
                case 1:
                    progressBar.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                    ready = true;
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing
            // here.
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touch_main_activity);
        settings = new AppPreferences(getApplicationContext());
        // These three counters are set back to zero every time this start screen is created.
        settings.setSearchCount(0);
        settings.setCountCate(0);
        settings.setCadsFloatSetting(0);


        mainView = findViewById(R.id.view_main);
        mainView.setOnTouchListener(this);

        progressBar = findViewById(R.id.progressBar);
        startButton = findViewById(R.id.btn_start_app);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMainActivity();
            }
        });

        TextView versionText = findViewById(R.id.txt_version_app);
        try {
            // Shows the installed version read from PackageManager; the server's versionApp is
            // stored separately in versionName.
            versionText.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            // If the package lookup fails, the text keeps its value from the layout.
            e1.printStackTrace();
        }

        loadConfig();
        setupStatusBar();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setupStatusBar() {
        // Setting the status bar colour needs Lollipop or later; older devices keep the default
        // bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the menu key so that it does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    private void loadConfig() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        // The button stays hidden until the handler gets status 1, so the user cannot leave before
        // the config attempt has ended.
        startButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                try {
                    // The request URL is made by decoding a stored string with AppUtils.decode and
                    // adding this app's package name to the end.
                    String urlConfig = AppUtils.decode("aHR0cDovL2RhdGFhcHBtb2JpLmNvbS9zOC9hcGkvU2VydmljZXMvQXBwL2pzb24vYWRtb2Q/cGFja2FnZT0=")
                            + getPackageName();
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder().url(urlConfig).build();
                    // execute() is OkHttp's blocking call, so it holds the task's thread until the
                    // response arrives or the call fails.
                    Response response = okHttpClient.newCall(request).execute();
                    String json = response.body().string();

                    // An empty body skips parsing entirely, so every stored setting keeps its
                    // previous value.
                    if (!TextUtils.isEmpty(json)) {
                        // Parsing json
                        JSONObject object = new JSONObject(json);
                        // This read is not wrapped on its own. If versionApp is missing, getString
                        // throws, the outer catch ends the parse, and none of the settings below
                        // are saved.
                        versionName = object.getString("versionApp");

                        //  Save setting
                        try{ settings.setCategoryAdShow(object.getInt("tag3")); }catch(Exception ex) {  ex.printStackTrace(); }
                        // Each key is read in its own try, so a missing or wrongly typed key skips
                        // only that one setting. For example, if "isHD" is not a number, getInt
                        // throws and only setIsHd is skipped.
                        try{ settings.setYoutubeApiKey(object.getString("youtube_api_key")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setIsDown(object.getInt("isDownload")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setIsHd(object.getInt("isHD")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setInfo(object.getString("large")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setStrSeparatorYt(object.getString("strSeparatorYT")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setFloatEnabled(object.getInt("isParserOnlineGD")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setAdsSearchClicked(object.getInt("publisherid")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setInterstitialId(object.getString("small")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setDevStore(object.getString("developer")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setShowTab2(object.getInt("strSeparatorGD")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setMoreAdShow(object.getInt("tag1")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setBannerPlacementId(object.getString("tag2")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setBannerShow(object.getInt("adspaceid")); }catch(Exception ex) {  ex.printStackTrace(); }
                        try{ settings.setOpenShow(object.getInt("packageNameMarketing")); }catch(Exception ex) {  ex.printStackTrace(); }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Sent after every attempt, successful or not, so the start button always appears
                // in the end.
                sendStatus(1);
            }
        };
        loadTask.start();
    }

    /**
     * Wraps the status in a Bundle under "message", the key the handler switches on. The task can
     * call it from its own thread because the Handler delivers the message on its own looper.
     */
    public void sendStatus(int status) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("message", status);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private void startMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivityFloatingWebview.class);
        intent.putExtra("strVersionApp", versionName);
        startActivity(intent);
        // Finishing here means back from the main activity does not return to this start screen.
        finish();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (ready) {
            startMainActivity();
        }
        // Returns false, so the touch is not consumed and the view still gets it.
        return false;
    }
}
