/*
 * Runs the main screen: a bottom-tab ViewPager of two or three fragments, banner and startup
 * interstitial ads, the overlay-permission flow that starts the two floating services, and account
 * sign-in, sign-out and token refresh. onCreate sets the order: preferences and the version extra
 * are read first, then views, pager, receivers and stored auth state are set up, the overlay
 * permission is requested or the services are started, and finally the loading dialog, startup ad,
 * banners and update check run. AppPreferences (settings) is the shared state; it picks the tab
 * layout, ad provider and back-press behaviour, and stores tokens and playlists. Two
 * BroadcastReceivers turn app-wide actions into work here, and background jobs use
 * CancellableTask, whose doWork fills a field that onFinished then reads.
 */
package com.video.floating.play;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.video.floating.play.account.AuthActivity;
import com.video.floating.play.ytubedata.ServiceFloating;
import com.video.floating.play.ytubedata.ServicePlayerFloatingWebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthConstants;
import net.openid.appauth.AuthState;
import unnamed.BaseFragment;
import unnamed.CancellableTask;
import unnamed.CategoryFragment;
import unnamed.ChannelListFragment;
import unnamed.MoreFragment;
import unnamed.NewAppDialog;
import unnamed.PlaylistRepository;
import android.support.v4.view.MenuItemCompat;
import unnamed.SleepTimerDialog;
import unnamed.TabPagerAdapter;
import unnamed.TokenRequest;
import unnamed.VideoItem;
import unnamed.VideoManager;
import unnamed.AppPreferences;
import unnamed.AppUtils;

@TargetApi(Build.VERSION_CODES.M)
public class
MainActivityFloatingWebview extends BaseAppCompatActivity implements View.OnClickListener {

	/**
	 * Bottom-bar tab containers; taps on them reach onClick, which maps each one to a page index.
	 */
	private LinearLayout llBottomTop, llBottomGenres, llBottomMore;

	private CategoryFragment topFragment;
	private ChannelListFragment genresFragment;
	private MoreFragment moreFragment;

	/**
	 * Pages in display order: Top and More when getShowTab2() is 0, otherwise Top, Genres and
	 * More. A page's position here is the index used by selectTab and the title arrays.
	 */
	private List<BaseFragment> fragmentList;

	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private InterstitialAd facebookInterstitialAd;
	private com.google.android.gms.ads.InterstitialAd admobInterstitialAd;

	private AlertDialog loadingDialog;
	Context context;
	AppPreferences settings;
	VideoManager dataManager;
	/**
	 * Fixed page indexes that onClick passes to selectTab.
	 */
	int topIndex = 0;
	int genresIndex = 1;
	int moreIndex = 2;
	AuthState authState;
	PlaylistRepository playlistManager;
	/**
	 * Replaced by loadPlaylists, first with an empty list and then with the repository result,
	 * which is also written to settings.
	 */
	public ArrayList<VideoItem> playlistItems;
	private View facebookAdLayout, admobAdLayout;
	private com.facebook.ads.AdView facebookAdView;
	private com.google.android.gms.ads.AdView admobAdView;
	private ImageView topIcon, genresIcon, moreIcon;
	private TextView topText, genresText, moreText;

	/**
	 * Indexed by page position, so each array must keep the same order as the pages added in
	 * setupViewPager.
	 */
	private String[] titlesWithGenres = { "Top",  "Genres", "More"};
	private String[] titlesWithoutGenres = { "Top",  "More"};

	@SuppressLint("WrongViewCast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		context = this;


		settings = new AppPreferences(this);
		dataManager = new VideoManager(this);
		// Without extras, versionApp keeps its empty default and checkUpdate shows nothing.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			versionApp = extras.getString("strVersionApp");
		}

		bindViews();
		setupViewPager();
		registerMessageReceiver();
		initAccount();
		AppUtils.requestPermissions(this);
		// Running flag: set here and in onResume, cleared in onDestroy and by the exit dialog's
		// Exit button.
		settings.setActivityRunning(true);

		// From Android M the overlay permission must be granted before the services start. If it
		// is missing, the system settings screen opens with request code 1234 and onActivityResult
		// takes over. Below M the permission is granted at install, so the services start at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
			} else {
				// ServiceFloating starts now; ServicePlayerFloatingWebView follows about 1.5 s
				// later through startFloatingServiceDelayed.
				startService(new Intent(this, ServiceFloating.class));
				startFloatingServiceDelayed();
			}
		} else {
			startService(new Intent(this, ServiceFloating.class));
			startFloatingServiceDelayed();
		}

		AdSettings.addTestDevice("251b2558-69d1-4c5e-951a-7f6d3217258c");
		AudienceNetworkAds.initialize(this);
		AudienceNetworkAds.isInAdsProcess(this);

		// The loading dialog must exist before the startup ad runs, because showLoading and
		// hideLoading do nothing while it is null.
		initLoadingDialog();
		showStartupAdIfServiceStopped();
		setupBannerAds();
		checkUpdate();
	}

	/**
	 * Chooses the banner provider from settings.getBannerShow(): 1 shows the Audience Network
	 * layout, 2 the AdMob layout, and any other value hides both. At most one container is
	 * visible.
	 */
	public void setupBannerAds() {
		facebookAdLayout = findViewById(R.id.layout_ads_facebook);
		admobAdLayout = findViewById(R.id.layout_ads_admob);
		if (settings.getBannerShow() == 1) {
			admobAdLayout.setVisibility(View.GONE);
			facebookAdLayout.setVisibility(View.VISIBLE);
			loadFacebookBanner();
		} else if (settings.getBannerShow() == 2) {
			admobAdLayout.setVisibility(View.VISIBLE);
			facebookAdLayout.setVisibility(View.GONE);
			loadAdmobBanner();
		} else {
			admobAdLayout.setVisibility(View.GONE);
			facebookAdLayout.setVisibility(View.GONE);
		}

	}

	private void loadFacebookBanner() {
		// Builds a 50dp banner from the placement id in settings and adds it to banner_container.
		// Every listener callback is empty, so the container stays as setupBannerAds left it
		// whatever the load result.
		facebookAdView = new com.facebook.ads.AdView(this, settings.getBannerPlacementId(), AdSize.BANNER_HEIGHT_50);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
		adContainer.addView(facebookAdView);
		facebookAdView.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
			}
			@Override
			public void onAdLoaded(Ad ad) {
			}

			@Override
			public void onAdClicked(Ad ad) {
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		});
		facebookAdView.loadAd();
	}

	public String getResString(int resId) {
		return getResources().getString(resId);
	}

	private void loadAdmobBanner() {

		// AdMob is initialised with the app id string before the banner view loads.
		MobileAds.initialize(this, getResString(R.string.admob_app_id));
		admobAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("5505BC2231AB107ADE148F0463315F45")
				.addTestDevice("2F8B27387DD0ACBC48B47ABCB0508AF5")
				.build();
		admobAdView.loadAd(adRequest);
		// The AdMob container follows the load result: it is made visible on onAdLoaded and gone
		// on onAdFailedToLoad.
		admobAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				admobAdLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
				admobAdLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Called when the INTENT_HIDDEN_ADS_WHEN_PLAYING broadcast arrives. It hides whichever banner
	 * container is showing and destroys the Audience Network banner; the AdMob view is only
	 * hidden.
	 */
	private void hideAds() {
		if (facebookAdLayout != null && facebookAdLayout.getVisibility() == View.VISIBLE) {
			facebookAdLayout.setVisibility(View.GONE);
		}
		if (admobAdLayout != null && admobAdLayout.getVisibility() == View.VISIBLE) {
			admobAdLayout.setVisibility(View.GONE);
		}
		if (facebookAdView != null) {
			facebookAdView.destroy();
		}
	}

	/**
	 * Handles the return from the overlay settings screen (request code 1234). If the permission
	 * is still missing, the same screen opens again, so this repeats until the user grants it.
	 * Once granted, both services start as they do in onCreate.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (requestCode == 1234) {
				if (!Settings.canDrawOverlays(this)) {
					startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
				} else {
					startService(new Intent(this, ServiceFloating.class));
					startFloatingServiceDelayed();
				}
			}
		}
	}

	/**
	 * Sleeps 1500 ms in doWork, then starts ServicePlayerFloatingWebView in onFinished. An
	 * interrupt is only logged, so the service still starts.
	 */
	private void startFloatingServiceDelayed() {
		final CancellableTask bkgTask = new CancellableTask(this) {

			@Override
			public void doWork() {

				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinished() {
				super.onFinished();
				startService(new Intent(MainActivityFloatingWebview.this, ServicePlayerFloatingWebView.class));
			}
		};

		bkgTask.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		// Both callbacks return false, which stops the search action view from expanding. Tapping
		// the item therefore reaches onOptionsItemSelected, which opens SearchActivity.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return false;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return false;
			}
		});
		return true;
	}

	/**
	 * Each handled id returns true to consume the event. action_settings is consumed without doing
	 * anything, and unknown ids go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}

		if (id == R.id.action_search) {
			openSearch();
			return true;
		}
		if (id == R.id.action_sleep) {
			showSleepDialog();
			return true;
		}

		if (id == R.id.action_share) {
			// Builds the store listing URL from this app's package name; the rate item and the
			// exit dialog use the same URL.
			AppUtils.shareText(context, "https://play.google.com/store/apps/details?id="
					+ getPackageName());
			return true;
		}

		if (id == R.id.action_rate) {
			AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id="
					+ getPackageName());
			return true;
		}
		if (id == R.id.action_floating_size) {
			AppUtils.showPlayerSizeDialog(context);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void openSearch() {
		startActivity(new Intent(this, SearchActivity.class));
	}

	@SuppressLint("WrongViewCast")
	private void bindViews() {
		llBottomTop = (LinearLayout) findViewById(R.id.ll_bottom_top);
		llBottomTop.setOnClickListener(this);
		llBottomGenres = (LinearLayout) findViewById(R.id.ll_bottom_genres);
		llBottomGenres.setOnClickListener(this);
		llBottomMore = (LinearLayout) findViewById(R.id.ll_bottom_more);
		llBottomMore.setOnClickListener(this);
		topIcon = (ImageView) findViewById(R.id.ic_bottom_top);
		genresIcon = (ImageView) findViewById(R.id.ic_bottom_genres);
		moreIcon = (ImageView) findViewById(R.id.ic_bottom_more);
		topText = (TextView) findViewById(R.id.txt_bottom_top);
		genresText = (TextView) findViewById(R.id.txt_bottom_genres);
		moreText = (TextView) findViewById(R.id.txt_bottom_more);
		// Hides the Genres button when tab 2 is off, so the bottom bar matches the two-page pager
		// built in setupViewPager.
		if (settings.getShowTab2() == 0) {
			llBottomGenres.setVisibility(View.GONE);
		} else {
			llBottomGenres.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the pager, then sets the selected state of the bottom-bar icons and texts. With tab 2
	 * off, position 1 means More; with it on, 1 means Genres and 2 means More. For example, with
	 * getShowTab2()==0, selectTab(1) selects moreIcon and moreText. Positions not listed in the
	 * switch only move the pager.
	 */
	private void selectTab(int position) {
		viewPager.setCurrentItem(position);

		if (settings.getShowTab2() == 0) {
			switch (position) {
				case 0:
					topIcon.setSelected(true);
					moreIcon.setSelected(false);
					topText.setSelected(true);
					moreText.setSelected(false);
					break;
				case 1:
					topIcon.setSelected(false);
					moreIcon.setSelected(true);
					topText.setSelected(false);
					moreText.setSelected(true);
					break;
			}
		} else {
			switch (position) {
				case 0:
					topIcon.setSelected(true);
					genresIcon.setSelected(false);
					moreIcon.setSelected(false);
					topText.setSelected(true);
					genresText.setSelected(false);
					moreText.setSelected(false);
					break;
				case 1:
					topIcon.setSelected(false);
					genresIcon.setSelected(true);
					moreIcon.setSelected(false);
					topText.setSelected(false);
					genresText.setSelected(true);
					moreText.setSelected(false);
					break;
				case 2:
					topIcon.setSelected(false);
					genresIcon.setSelected(false);
					moreIcon.setSelected(true);
					topText.setSelected(false);
					genresText.setSelected(false);
					moreText.setSelected(true);
					break;
			}
		}
	}

	private void setupViewPager() {
		fragmentList = new ArrayList<>();
		// All three fragments are created, but genresFragment is added only when tab 2 is shown.
		topFragment = new CategoryFragment();
		genresFragment = new ChannelListFragment();
		moreFragment = new MoreFragment();
		if (settings.getShowTab2() == 0) {
			setTitle(titlesWithoutGenres[0]);
			fragmentList.add(topFragment);
			fragmentList.add(moreFragment);
		} else {
			setTitle(titlesWithGenres[0]);
			fragmentList.add(topFragment);
			fragmentList.add(genresFragment);
			fragmentList.add(moreFragment);
		}

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The offscreen limit equals the page count, so every page stays alive while the user
		// swipes between them.
		viewPager.setOffscreenPageLimit(fragmentList.size());
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList, null);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		selectTab(0);
		// After a swipe, onPageSelected keeps the bottom bar and the title in step. The title
		// comes from the array that matches the current tab layout.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				if (settings.getShowTab2() == 0) {
					setTitle(titlesWithoutGenres[position]);
				} else {
					setTitle(titlesWithGenres[position]);
				}
			}
		});
	}

	/**
	 * Bottom-bar taps go through selectTab, which also moves the pager. The onPageSelected
	 * listener then updates the title.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.ll_bottom_genres:
				selectTab(genresIndex);
				break;
			case R.id.ll_bottom_more:
				selectTab(moreIndex);
				break;
			case R.id.ll_bottom_top:
				selectTab(topIndex);
				break;
		}
	}

	/**
	 * Posts the toast to the UI thread, so receivers and background code can call this. Any
	 * exception from the toast is swallowed.
	 */
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(context, message, Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {

				}
			}
		});

	}

	/**
	 * messageReceiver is registered in onCreate and unregistered in onDestroy.
	 */
	private void registerMessageReceiver() {
		IntentFilter iF = new IntentFilter();
		iF.addAction("action.it.com.send.feedback");
		iF.addAction("action.it.com.show.message");
		iF.addAction("action.it.INTENT_HIDDEN_ADS_WHEN_PLAYING");
		registerReceiver(messageReceiver, iF);
	}

	/**
	 * Teardown: clears the running flag, destroys the Audience Network ad objects and unregisters
	 * both receivers registered during onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		settings.setActivityRunning(false);
		if (facebookAdView != null) {
			facebookAdView.destroy();
		}
		if (facebookInterstitialAd != null) {
			facebookInterstitialAd.destroy();
		}
		unregisterReceiver(messageReceiver);
		unregisterReceiver(authReceiver);

	}

	/**
	 * Checked in order. A float status above 0 broadcasts INTENT_FLOAT_SHOW with that status and
	 * keeps the activity. Otherwise, with services on, the activity finishes if float is enabled
	 * (>0) or broadcasts notification.close if it is not. Only when services are off does the exit
	 * dialog appear. Example: float status 0, isServices true, float enabled 0 gives the close
	 * broadcast.
	 */
	@Override
	public void onBackPressed() {

		if (settings.getFloatStatus() > 0) {
			Intent i = new Intent("action.it.com.INTENT_FLOAT_SHOW");
			i.putExtra("showFloat", settings.getFloatStatus());
			sendBroadcast(i);
		} else if (settings.isServices() && settings.getFloatEnabled() > 0) {
			finish();
		} else if (settings.isServices() && settings.getFloatEnabled() <= 0) {
			sendBroadcast(new Intent("action.it.com.notification.close"));
		} else {
			showExitDialog();
		}
	}

	/**
	 * The Exit button clears the running flag and finishes. The Ok button cancels the dialog and
	 * opens the store listing.
	 */
	public void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog_Custom));
		builder.setTitle("Rate for us");
		builder.setMessage(context.getResources().getString(R.string.exit_app_000)).setCancelable(true).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				settings.setActivityRunning(false);
				finish();

			}
		}).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id="
						+ getPackageName());
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * For show.message the toast text is "show name". A missing extra shows as the word null,
	 * because Java string concatenation turns null into "null".
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.it.com.show.message".equals(action)) {
				String show = intent.getStringExtra("show");
				String name = intent.getStringExtra("name");
				showToast(show + " " + name);

			} else if ("action.it.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
				hideAds();
			}
		}
	};

	private void showSleepDialog() {
		FragmentManager fm = getSupportFragmentManager();
		SleepTimerDialog dialogFragment = new SleepTimerDialog();
		dialogFragment.show(fm, "datetimes");
	}

	/**
	 * Each return to the foreground sets the running flag again and requests a fresh access token.
	 */
	@Override
	public void onResume() {
		super.onResume();
		settings.setActivityRunning(true);
		refreshAccessToken();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Semicolon-separated data passed in the launch intent as strVersionApp; it stays empty when
	 * the extra is absent.
	 */
	private String versionApp = "";

	/**
	 * Parses versionApp as version;package;appName;description;thumbnailUrl. It needs at least
	 * five fields and a numeric first field. For example, "3;a.b;App;Desc;u" shows a
	 * non-cancellable NewAppDialog for package a.b, while a version of 0 shows nothing.
	 */
	private void checkUpdate() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				if (!TextUtils.isEmpty(versionApp)) {
					int version;
					String[] parts = versionApp.split(";");
					version = Integer.parseInt(parts[0]);
					String packageName = parts[1];
					String appName = parts[2];
					String description = parts[3];
					String thumbnailUrl = parts[4];
					if (version != 0) {
						NewAppDialog dialog = new NewAppDialog(thumbnailUrl, packageName, description, appName);
						dialog.setCancelable(false);
						FragmentManager fm = getSupportFragmentManager();
						dialog.show(fm, "dialogupdates");
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Yes first asks the server to revoke the token, then clears local auth state. When overlays
	 * are allowed, the dialog window is switched to the type returned by
	 * AppUtils.getOverlayWindowType().
	 */
	public void confirmSignOut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog_Custom));
		builder.setTitle("Confirm logout");
		builder.setMessage(context.getResources().getString(R.string.sign_out))
				.setCancelable(true).setPositiveButton(context.getResources().getString(R.string.text_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				revokeToken();
				signOutLocal();
			}
		}).setNegativeButton(context.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		if (AppUtils.canDrawOverlays(this)) alertDialog.getWindow().setType(AppUtils.getOverlayWindowType());
		alertDialog.show();
	}


	/**
	 * The access token is read on the calling thread. The worker thread then POSTs it as a query
	 * parameter to the Google OAuth revoke endpoint. An IOException is only logged, and the
	 * WebView cookies are removed either way.
	 */
	public void revokeToken() {
		CookieSyncManager.createInstance(context);
		final CookieManager cookieManager = CookieManager.getInstance();
		final String accessToken = settings.getAccessToken();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost("https://accounts.google.com/o/oauth2/revoke?token=" + accessToken);
					defaultHttpClient.execute(httpPost);
				} catch (IOException e) {
					e.printStackTrace();
				}
				cookieManager.removeAllCookie();
			}
		});
		thread.start();
	}

	public void initAccount() {
		// The repository is created before any token refresh, because refreshAccessToken's
		// onFinished loads playlists only when playlistManager is non-null.
		playlistManager = new PlaylistRepository(this);
		authState = loadStoredAuth();
		// The sign-in flag records whether the stored auth state exists and is authorized.
		if (authState != null && authState.isAuthorized()) {
			refreshAccessToken();
			settings.setSignInRunning(true);
		} else {
			settings.setSignInRunning(false);
		}
		registerAuthReceiver();

	}

	/**
	 * Registered by initAccount. Sign-in and sign-out requests start the flow or the confirm
	 * dialog. A connectivity change refreshes the token only when the networkInfo extra reports
	 * CONNECTED. login.success and reload.youtube.playlist both reload playlists.
	 */
	BroadcastReceiver authReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("action.music.ytfor.signin.account".equals(action)) {
				startSignIn();
			} else if ("action.music.ytfor.signout.account".equals(action)) {
				confirmSignOut();
			} else if (action
					.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				if (intent.getExtras() != null) {
					NetworkInfo ni = (NetworkInfo) intent.getExtras().get(
							"networkInfo");
					if (ni != null
							&& ni.getState() == NetworkInfo.State.CONNECTED) {
						refreshAccessToken();
					}
				}
			} else if ("action.music.ytfor.login.success".equals(action)) {
				reloadPlaylist();
			} else if ("action.music.ytfor.reload.youtube.playlist".equals(action)) {
				reloadPlaylist();
			}
		}
	};

	/**
	 * Clears the stored auth state and session flags before opening AuthActivity; any exception
	 * from starting that activity is logged.
	 */
	private void startSignIn() {
		authState = null;
		clearAuthState();
		// Run just after clearAuthState removed AUTH_STATE, so this returns null.
		authState = loadStoredAuth();

		settings.setConnected(false);
		settings.clearSession();
		settings.setSignInRunning(false);
		try {
			openAuthActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openAuthActivity() {
		startActivity(new Intent(this, AuthActivity.class));

	}

	/**
	 * Auth state is kept as JSON under AUTH_STATE in the private AuthStatePreference file.
	 */
	private void clearAuthState() {
		SharedPreferences prefs = getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE);
		prefs.edit().remove("AUTH_STATE").apply();

	}

	/**
	 * Returns null when the key is missing, the string is empty or the JSON fails to parse;
	 * otherwise it returns the restored AuthState.
	 */
	private AuthState loadStoredAuth() {

		SharedPreferences prefs = getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE);
		String stateJson = prefs.getString("AUTH_STATE", null);
		if (!TextUtils.isEmpty(stateJson)) {
			try {
				return AuthState.jsonDeserialize(stateJson);
			} catch (JSONException e) {
				return null;
			}
		}
		return null;

	}
	/**
	 * Runs only when settings.isConnected(). It exchanges the stored refresh token at
	 * AuthConstants.TOKEN_ENDPOINT. A null result keeps the old token. Otherwise access_token is
	 * stored (null if the response lacks it) and playlists reload.
	 */
	public void refreshAccessToken() {
		if (settings.isConnected()) {

			final CancellableTask bkgTask = new CancellableTask(this) {
				JSONObject result;

				@Override
				public void doWork() {
					result = new TokenRequest().requestToken(AuthConstants.TOKEN_ENDPOINT, settings.getRefreshAccessToken());
				}

				@Override
				public void onFinished() {
					super.onFinished();
					if (result != null) {
						String accessToken = result.optString("access_token", null);
						settings.setAccessToken(accessToken);
						if (playlistManager != null) {
							loadPlaylists();
						}

					}
				}
			};
			bkgTask.start();

		}
	}

	/**
	 * Does the same reset as startSignIn, but then broadcasts logout.account.success instead of
	 * opening AuthActivity, and it leaves the sign-in running flag unchanged.
	 */
	private void signOutLocal() {
		authState = null;
		clearAuthState();
		authState = loadStoredAuth();

		settings.setConnected(false);
		settings.clearSession();
		sendBroadcast(new Intent("action.music.ytfor.logout.account.success"));
	}

	/**
	 * Also subscribes to the system CONNECTIVITY_CHANGE action, so a restored network triggers a
	 * token refresh.
	 */
	private void registerAuthReceiver() {
		IntentFilter iF = new IntentFilter();
		iF.addAction("action.music.ytfor.signin.account");
		iF.addAction("action.music.ytfor.login.success");
		iF.addAction("action.music.ytfor.signout.account");
		iF.addAction("action.music.ytfor.reload.youtube.playlist");
		iF.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(authReceiver, iF);
	}

	private void reloadPlaylist() {
		if (playlistManager != null) {
			loadPlaylists();
		}
	}

	/**
	 * playlistItems becomes an empty list at once, so readers see it empty until the fetch
	 * finishes. onFinished then saves the fetched list through settings.setPlaylist.
	 */
	private void loadPlaylists() {
		playlistItems = new ArrayList<VideoItem>();
		final CancellableTask bkgTask = new CancellableTask(this) {

			@Override
			public void doWork() {
				playlistItems = playlistManager.getPlaylistItems();
			}

			@Override
			public void onFinished() {
				super.onFinished();
				settings.setPlaylist(playlistItems);
			}
		};

		bkgTask.start();
	}

	/**
	 * Picks the startup ad from settings.getOpenShow(): 0 StartApp, 1 Audience Network
	 * interstitial, 2 AdMob interstitial, and any other value shows none. The loading dialog is
	 * shown first and dismissed by that ad's callbacks.
	 */
	private void showStartupAd() {
		if (settings.getOpenShow() == 0) {
			showLoading();
			showStartAppAd();
		} else if (settings.getOpenShow() == 1) {
			showLoading();
			showFacebookInterstitial();
		} else if (settings.getOpenShow() == 2) {
			showLoading();
			showAdmobInterstitial();
		}
	}

	private boolean adRequested;

	/**
	 * Turns off StartApp's automatic interstitial and splash so only this explicit ad appears. The
	 * ad is shown as soon as it is received. The loading dialog closes when the ad is displayed,
	 * not displayed, or fails to arrive.
	 */
	private void showStartAppAd() {
		adRequested = false;
		StartAppSDK.init(this, getString(R.string.startapp_app_id), false);
		StartAppAd.disableAutoInterstitial();
		StartAppAd.disableSplash();

		final StartAppAd startAppAd = new StartAppAd(this);
		startAppAd.loadAd(new AdEventListener() {
			@Override
			public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
				startAppAd.showAd(new AdDisplayListener() {
					@Override
					public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {
					}

					@Override
					public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
						hideLoading();
					}

					@Override
					public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {
					}

					@Override
					public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
						hideLoading();
					}
				});
			}

			@Override
			public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
				hideLoading();
			}
		});
	}

	/**
	 * Any previous interstitial is destroyed before it is replaced. On error the new one is
	 * destroyed too and StartApp is tried next, whose callbacks then close the loading dialog. On
	 * load, the loading dialog closes and the ad shows.
	 */
	private void showFacebookInterstitial() {
		if (facebookInterstitialAd != null) {
			facebookInterstitialAd.destroy();
		}
		facebookInterstitialAd = new InterstitialAd(this, settings.getInterstitialId());
		facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				Log.e("StartActivity", "onError()---> loadFacebookInterstitialAds: " + adError.getErrorMessage());
				facebookInterstitialAd.destroy();
				showStartAppAd();
			}

			@Override
			public void onAdLoaded(Ad ad) {
				hideLoading();
				facebookInterstitialAd.show();
			}

			@Override
			public void onAdClicked(Ad ad) {
			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		});
		facebookInterstitialAd.loadAd();
	}

	/**
	 * Creates a fresh AdMob interstitial with its unit id. On load it closes the loading dialog
	 * and shows the ad; on failure it only closes the dialog, with no other provider tried.
	 */
	private void showAdmobInterstitial() {
		showLoading();
		MobileAds.initialize(context, getString(R.string.admob_app_id));
		admobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
		admobInterstitialAd.setAdUnitId(getString(R.string.admob_unitid_intertistial));
		admobInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				hideLoading();
				admobInterstitialAd.show();
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
				hideLoading();
			}
		});

		loadAdmobInterstitial();
	}

	/**
	 * Requests an ad only when the instance is neither loading nor loaded, so repeated calls do
	 * not stack requests.
	 */
	private void loadAdmobInterstitial() {
		if (!admobInterstitialAd.isLoading() && !admobInterstitialAd.isLoaded()) {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("5505BC2231AB107ADE148F0463315F45")
					.addTestDevice("2F8B27387DD0ACBC48B47ABCB0508AF5")
					.build();
			admobInterstitialAd.loadAd(adRequest);
		}
	}

	/**
	 * Non-cancellable with a transparent background, so only hideLoading, called from the ad
	 * callbacks, closes it.
	 */
	private void initLoadingDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogLayout = inflater.inflate(R.layout.view_dialog_loading, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setView(dialogLayout);
		loadingDialog = builder.create();
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void showLoading() {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
	}

	/**
	 * Dismisses only a dialog that is currently showing; a null or already hidden dialog is left
	 * alone.
	 */
	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * The startup ad runs only when settings.isServices() is false.
	 */
	public void showStartupAdIfServiceStopped() {
		if (settings.isServices() == false) {
			showStartupAd();
		}
	}

}
