/*
 * Shows one channel, passed as the channelObject extra, with a header, two tabs that cannot be
 * swiped, and a subscribe button. Subscribe state lives in three flags: subscribing marks a user
 * request still pending, checking marks a running isSubscribed query, and subscribed mirrors the
 * button. checkSubscription, subscribe and unsubscribe each run PlaylistRepository work in a
 * CancellableTask and update the flags in onFinished. Account broadcasts from other screens feed
 * the same flags, so a tap made while signed out opens the login dialog and is completed by the
 * check that follows login.success.
 */
package com.video.floating.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.video.floating.play.object.ChannelObject;
import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.CancellableTask;
import unnamed.ChannelPlaylistsFragment;
import unnamed.ChannelVideosFragment;
import android.support.v4.content.ContextCompat;
import com.squareup.picasso.Picasso;
import unnamed.PlaylistRepository;
import unnamed.TabPagerAdapter;
import unnamed.TimeUtils;

/**
 * Channel page with Videos and Playlists tabs and a subscribe button.
 */
public class DetailChannelActivity extends BaseAppCompatActivity implements View.OnClickListener {

    Context context;
    private AppPreferences settings;

    private PagerSlidingTabStrip tabStrip;
    private CustomViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private ArrayList<BaseFragment> fragments;

    private ChannelVideosFragment videosFragment;
    private ChannelPlaylistsFragment playlistsFragment;

    private String[] tabTitles = {"Videos", "Playlists"};

    private TextView nameText;
    private TextView subscribedText;
    private ImageView bannerView;
    private ImageView coverView;
    private Button subscribeButton;
    private ProgressBar progressBar;

    /**
     * Created in onCreate; every subscription query and change on this screen goes through it.
     */
    private PlaylistRepository subscriptionManager;
    /**
     * Replaced by the channelObject extra when the intent has extras; otherwise an empty
     * ChannelObject.
     */
    private ChannelObject channel;
    /**
     * Carries the channel id and subscription id to PlaylistRepository; created only when the
     * intent has extras.
     */
    private VideoObject channelVideo;
    /**
     * True from a subscribe tap until its work ends or the request is cancelled or dropped; while
     * true, further taps are ignored.
     */
    private boolean subscribing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_channel_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        context = this;
        settings = new AppPreferences(this);

        if (subscriptionManager == null)
            subscriptionManager = new PlaylistRepository(this);

        channel = new ChannelObject();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            channel = extras.getParcelable("channelObject");
            channelVideo = new VideoObject();
            // The id goes through AppUtils.convertUuToUc before use; checkSubscription runs only
            // when this channel id is non-null.
            channelVideo.setChannelId(AppUtils.convertUuToUc(channel.getId()));
        }

        setTitle("" + channel.getName());
        setupViews();
        registerAccountReceiver();
    }

    protected void setupViews() {

        settings = new AppPreferences(context);

        // Views are looked up before checkSubscription below, which uses progressBar and
        // subscribeButton.
        nameText = (TextView) findViewById(R.id.txt_channel_name);
        subscribedText = (TextView) findViewById(R.id.txt_subscribed);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        subscribeButton = (Button) findViewById(R.id.btSubscribe);
        subscribeButton.setOnClickListener(this);
        bannerView = (ImageView) findViewById(R.id.img_channel_banner);
        coverView = (ImageView) findViewById(R.id.img_channel_cover);

        // The catch covers exceptions thrown by the load call itself and falls back to the same
        // default banner; failures during loading are handled by error().
        try {
            Picasso.with(context)
                    .load(channel.getBannerUrl())
                    .error(R.drawable.channels4_banner)
                    .placeholder(R.drawable.channels4_banner)
                    .into(bannerView);
        } catch (Exception e) {
            bannerView.setImageResource(R.drawable.channels4_banner);
        }

        try {
            Picasso.with(context)
                    .load(channel.getThumbnailUrl())
                    .error(R.drawable.default_user_avatar)
                    .placeholder(R.drawable.default_user_avatar)
                    .into(coverView);
        } catch (Exception e) {
            coverView.setImageResource(R.drawable.default_user_avatar);
        }

        nameText.setText(channel.getName());
        subscribedText.setText("Subscribers : " + TimeUtils.formatCount(channel.getSubscriberCount()));

        setupTabs();
        checkSubscription();
    }

    private void setupTabs() {

        fragments = new ArrayList<>();
        videosFragment = ChannelVideosFragment.newInstance(channel);
        playlistsFragment = ChannelPlaylistsFragment.newInstance(channel);

        fragments.add(videosFragment);
        fragments.add(playlistsFragment);

        viewPager = (CustomViewPager) findViewById(R.id.viewPagerChannel);
        // A limit of 2 with only two pages keeps both fragments alive, so switching tabs rebuilds
        // neither.
        viewPager.setOffscreenPageLimit(fragments.size());

        //Bind the title indicator to the pagerAdapter
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // Swipes are off, so pages change only when a tab in the strip is tapped.
        viewPager.setPagingEnabled(false);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tapstrip);
        // Needs the adapter already set, since the strip builds its tabs from the adapter's page
        // titles.
        tabStrip.setViewPager(viewPager);
        tabStrip.setIndicatorColor(Color.WHITE);
        tabStrip.setDividerColor(Color.WHITE);
        tabStrip.setIndicatorHeight(8);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setShouldExpand(true);
        tabStrip.setUnderlineColor(Color.WHITE);
        tabStrip.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        tabStrip.setTextColorResource(R.color.cusom_pagesiding_text_color);
        tabStrip.setAllCaps(false);
    }

    /**
     * Registers accountReceiver, once, from onCreate; it stays registered while paused, so a
     * sign-in finished on another screen still completes a pending subscribe.
     */
    private void registerAccountReceiver() {
        IntentFilter filterStatus = new IntentFilter();
        filterStatus.addAction("action.it.com.reload.bookmark");
        // notification.close has no branch in accountReceiver; the base class's own receiver
        // finishes the screen for it.
        filterStatus.addAction("action.it.com.notification.close");
        filterStatus.addAction("action.music.ytfor.reload.subscription.account");
        filterStatus.addAction("action.music.ytfor.login.success");
        filterStatus.addAction("action.music.ytfor.cancel.signin.account");
        filterStatus.addAction("action.music.ytfor.logout.account.success");
        registerAppReceiver(accountReceiver, filterStatus);
    }

    /**
     * Same as the base class's private helper, which this class cannot call: not exported from API
     * 33, plain registration before.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("action.it.com.reload.bookmark")) {
                // nothing to reload here
            } else if (action.equals("action.music.ytfor.reload.subscription.account")) {
                // Also receives this screen's own broadcast from unsubscribe, so the button is set
                // again to the same state and any pending request is dropped.
                subscribed = intent.getBooleanExtra("isSubscribeKey", false);
                subscribing = false;
                setSubscribed(subscribed);
            } else if (action.equals("action.music.ytfor.logout.account.success")) {

                // After logout the stored subscription id is cleared and the state checked again;
                // setSubscribed then shows the normal drawable because isConnected is false.
                channelVideo.setSubscriptionId("");
                subscribed = false;
                checkSubscription();

            } else if (action.equals("action.music.ytfor.cancel.signin.account")) {
                subscribing = false;
            } else if (action.equals("action.music.ytfor.login.success")) {
                // Nothing runs unless settings.isConnected() is true; a pending subscribing flag
                // then stays set.
                if (settings.isConnected()) {
                    checkSubscription();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy; the base class's onDestroy then unregisters its own
        // actionReceiver, so each receiver is removed once.
        unregisterReceiver(accountReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With a positive float status, back broadcasts INTENT_FLOAT_SHOW carrying that status and
        // the screen stays open; at zero or below it finishes. The base class routes the back key
        // here.
        if (settings.getFloatStatus() > 0) {
            Intent intentFloat = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intentFloat.putExtra("showFloat", settings.getFloatStatus());
            sendBroadcast(intentFloat);
        } else {
            finish();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.btSubscribe:

                if (subscribing) {
                    return;
                }

                // Stays true through the login dialog. cancel.signin clears it, and login.success
                // lets checkSubscription finish the pending subscribe. A tap during a running
                // check is likewise left to that check.
                subscribing = true;

                if (settings.isConnected()) {

                    // Starting a toggle here as well would make both this tap and the running
                    // check act on the same request.
                    if (!checking) toggleSubscription();

                } else {
                    AppUtils.showLoginDialog(context);
                }

                break;
        }
    }

    /**
     * Chooses by subscribed: false subscribes at once, true asks for confirmation first.
     */
    private void toggleSubscription() {

        if (!subscribed) {
            subscribe(channelVideo);
        } else {
            confirmUnsubscribe(channelVideo);
        }
    }

    private void subscribe(final VideoObject video) {
        progressBar.setVisibility(View.VISIBLE);
        CancellableTask task = new CancellableTask(this) {
            boolean result = false;

            @Override
            public void doWork() {
                result = subscriptionManager.subscribe(video);
            }

            @Override
            public void onFinished() {
                super.onFinished();

                try {
                    // onFinished waits one second before hiding the progress bar and reporting the
                    // result.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.GONE);

                if (result) {

                    AppUtils.showToast(context, "Subscribed");
                    // result is true here, so the button switches to the subscribed drawable; a
                    // failure leaves subscribed unchanged. subscribing is cleared on both
                    // outcomes.
                    setSubscribed(result);

                } else {
                    AppUtils.showToast(context, "Subscribe failed");
                }

                subscribing = false;
            }
        };
        task.start();
    }

    public void confirmUnsubscribe(final VideoObject video) {

        AlertDialog.Builder builder = new AlertDialog.Builder(DetailChannelActivity.this);
        // Not cancelable, so the dialog closes only through Yes, which starts unsubscribe, or No,
        // which clears subscribing.
        builder.setTitle("Notification")
                .setMessage("You want Unsubscribe this channel?")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        unsubscribe(video);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.text_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        subscribing = false;
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        // The window type has to be set before show; it changes only when AppUtils.canDrawOverlays
        // is true, taking the value from AppUtils.getOverlayWindowType().
        if (AppUtils.canDrawOverlays(this)) alertDialog.getWindow().setType(AppUtils.getOverlayWindowType());
        alertDialog.show();
    }

    private void unsubscribe(final VideoObject video) {
        progressBar.setVisibility(View.VISIBLE);
        CancellableTask task = new CancellableTask(this) {

            boolean result = false;

            @Override
            public void doWork() {
                // Uses the subscription id held on the VideoObject, not the channel id.
                result = subscriptionManager.unsubscribe(video.getSubscriptionId());
            }

            @Override
            public void onFinished() {
                super.onFinished();
                progressBar.setVisibility(View.GONE);

                if (result) {
                    AppUtils.showToast(context, "Unsubscribe");
                    // result is true here, so !result passes false and the button returns to the
                    // normal drawable.
                    setSubscribed(!result);

                    // Tells other screens the channel is no longer subscribed; this screen's
                    // accountReceiver receives it too and applies the same false value.
                    Intent intent = new Intent("action.music.ytfor.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", !result);
                    context.sendBroadcast(intent);
                } else {
                    AppUtils.showToast(context, "Fail. Please try again!");
                }

                subscribing = false;

            }
        };
        task.start();
    }

    /**
     * Controls the subscribe button and records the state in subscribed. When
     * not connected the button always shows the normal drawable, even if subscribed is true.
     */
    private void setSubscribed(boolean isSubscribed) {
        subscribed = isSubscribed;
        if (isSubscribed) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }

        if (!settings.isConnected()) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
    }

    /**
     * Written by setSubscribed and by the reload and logout branches of accountReceiver.
     */
    private boolean subscribed = false;
    /**
     * True from the start of checkSubscription until its onFinished; onClick starts no toggle
     * while it is set.
     */
    private boolean checking = false;

    public void checkSubscription() {
        // Without a channel id no check runs; checking stays false and the button keeps its last
        // state.
        if (channelVideo.getChannelId() != null) {

            progressBar.setVisibility(View.VISIBLE);
            checking = true;

            CancellableTask task = new CancellableTask(this) {
                boolean result = false;

                @Override
                public void doWork() {
                    result = subscriptionManager.isSubscribed(channelVideo);
                }

                @Override
                public void onFinished() {
                    super.onFinished();
                    checking = false;
                    progressBar.setVisibility(View.GONE);
                    // sets subscribed, on the UI thread
                    setSubscribed(result);

                    // Finishes a request made before or during the check. Example: signed out, the
                    // user taps and signs in; login.success starts this check, result is false, so
                    // toggleSubscription subscribes. With result true, toggling would open the
                    // unsubscribe dialog, so the request is dropped instead.
                    if (subscribing) {
                        if (!subscribed) {
                            toggleSubscription();
                        } else {
                            setSubscribed(subscribed);
                            subscribing = false;
                        }
                    }
                }
            };
            task.start();
        }
    }
}
