/*
 * Shows a fixed set of video categories as tags and opens a category screen for the tapped one,
 * with an interstitial ad before the first opening. initViews loads preferences, builds the
 * loading dialog and binds the tag layout. A tap stores its position in selectedIndex, which
 * openCategoryActivity reads later, and the ad callbacks call it once an ad closes or fails. A
 * stored preference picks StartApp, Facebook or AdMob. A Facebook error falls back to StartApp,
 * and the StartApp and AdMob failure callbacks hide the loading dialog and still open the
 * category.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.video.floating.play.R;
import com.video.floating.play.VideoCategoryActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;

public class CategoryFragment extends BaseFragment {
    /**
     * categoryNames, categoryIds and categoryIcons are parallel arrays indexed by tag position,
     * with 15 entries each; for example, tapping position 5 sends id "10" with the name "Music".
     */
    public String[] categoryNames = {"All", "Autos & Vehicles", "Comedy", "Entertainment", "Film & Animation", "Music", "Gaming",
            "Howto & Style", "News & Politics", "People & Blogs", "Pets & Animals",
            "Science & Technology", "Sports", "Travel & Events", "Education"};
    public String[] categoryShortNames = {"All", "Autos", "Comedy", "Entertainment", "Film", "Music", "Games",
            "Howto", "News", "People", "Animals",
            "Tech", "Sports", "Travel", "Education"};

    /**
     * The id at each index is sent as the "id" extra, so its order must match categoryNames entry
     * by entry.
     */
    public String[] categoryIds = {"0", "2", "23", "24", "1", "10", "20",
            "26", "25", "22", "15",
            "28", "17", "19", "27"};

    /**
     * Icon resources by tag position; getView catches the exception if this array is shorter than
     * the name list.
     */
    public Integer[] categoryIcons = {
            R.drawable.mainmenu_hot_normal, R.drawable.mainmenu_car_normal,
            R.drawable.mainmenu_comedy_normal, R.drawable.mainmenu_entertainment_normal,
            R.drawable.mainmenu_film_normal, R.drawable.mainmenu_music_normal,
            R.drawable.mainmenu_game_normal, R.drawable.mainmenu_hot_normal,
            R.drawable.mainmenu_news_normal, R.drawable.mainmenu_people_normal,
            R.drawable.mainmenu_pet_normal, R.drawable.mainmenu_science_normal,
            R.drawable.mainmenu_sport_normal, R.drawable.mainmenu_travel_normal,
            R.drawable.mainmenu_education_normal
    };
    private TagFlowLayout tagLayout;
    private TagAdapter<String> tagAdapter;
    private LayoutInflater inflater;
    /**
     * Written on each tap and read by openCategoryActivity, which may run later from an ad
     * callback.
     */
    private int selectedIndex = 0;
    private InterstitialAd fbInterstitial;
    private com.google.android.gms.ads.InterstitialAd interstitial;
    /**
     * Set by the first StartApp adHidden callback, so that callback opens the category at most
     * once for this fragment instance.
     */
    private boolean adShown = false;
    AppPreferences settings;
    private AlertDialog loadingDialog;

    @Override
    protected void initViews(View view) {
        // Must exist before any tap, because onTagClick reads the stored category counter from it.
        settings=new AppPreferences(activity);
        // Built here so every ad path can show it without creating it first.
        createLoadingDialog();
        setupTagFlow(view);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_category;
    }

    public void setupTagFlow(View view) {
        inflater = LayoutInflater.from(activity);
        ArrayList<String>names=new ArrayList<>();
        for (int i = 0; i <categoryNames.length ; i++) {
            names.add(categoryNames[i]);
        }
        tagAdapter = new TagAdapter<String>(names) {
            @Override
            public View getView(FlowLayout parent, int position, String name) {
                // Passing the flow layout as parent with attachToRoot false applies its layout
                // params, while the TagFlowLayout adds the view itself.
                View view = inflater.inflate(R.layout.item_tag_flow_large,
                        tagLayout, false);
                TextView textView = ((TextView) view.findViewById(R.id.txt_name));
                textView.setText(name);
                CircleImageView imageView = ((CircleImageView) view.findViewById(R.id.image));
                try {
                    imageView.setImageResource(categoryIcons[position]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The first three tags are shown as selected
                View root=(View) view.findViewById(R.id.root);
                if (position==0||position==1||position==2){
                    root.setSelected(true);
                }else {
                    root.setSelected(false);
                }
                return view;
            }
        };
        tagLayout = (TagFlowLayout) view.findViewById(R.id.id_flowlayout2);
        tagLayout.setAdapter(tagAdapter);
        tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                selectedIndex = position;
                //第一次，hien thi ad
                if (settings.getCountCate()==0){
                    showAdAndOpen();
                    settings.setCountCate(1);
                }else{
                    openCategoryActivity();
                }
                // Returning true marks the tap as handled by this listener.
                return true;
            }
        });
    }

    protected void openCategoryActivity() {
        // Uses selectedIndex at call time, so a callback that arrives late opens the last tapped
        // category.
        String categoryId = categoryIds[selectedIndex];
        String categoryName = categoryNames[selectedIndex];
        Intent intent = new Intent(activity, VideoCategoryActivity.class);
        intent.putExtra("id", categoryId);
        intent.putExtra("name",categoryName);
        activity.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // AD
    private void showAdAndOpen() {
        // Preference value 0 selects StartApp, 1 Facebook and 2 AdMob; any other value skips the
        // ad and opens the category at once.
        if (settings.getCategoryAdShow()==0){
            showLoadingDialog();
            showStartAppAd();
        }else 		if (settings.getCategoryAdShow()==1){
            showLoadingDialog();
            showFacebookAd();
        }else if (settings.getCategoryAdShow()==2){
            showLoadingDialog();
            showAdMobAd();
        }else {
            openCategoryActivity();
        }
    }
    private void showStartAppAd() {
        // Initializes the SDK on every call and turns off its automatic interstitial and splash,
        // so only the ad loaded below is shown.
        StartAppSDK.init(activity, getString(R.string.startapp_app_id), false);
        StartAppAd.disableAutoInterstitial();
        StartAppAd.disableSplash();
        final StartAppAd startAppAd = new StartAppAd(activity);
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                // Shows the ad as soon as it is received. The loading dialog stays up until the ad
                // is displayed or fails to display.
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adNotDisplayed(Ad ad) {
                        hideLoadingDialog();
                        openCategoryActivity();
                    }

                    @Override
                    public void adHidden(Ad ad) {
                        if (!adShown) {
                            adShown = true;
                            openCategoryActivity();
                        }
                    }

                    @Override
                    public void adDisplayed(Ad ad) {
                        hideLoadingDialog();
                    }

                    @Override
                    public void adClicked(Ad ad) {
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                hideLoadingDialog();
                openCategoryActivity();
            }
        });
    }
    private void showFacebookAd() {
        // Destroys any earlier instance before a new one replaces the field.
        if (fbInterstitial != null) {
            fbInterstitial.destroy();
        }
        fbInterstitial = new InterstitialAd(activity,
                settings.getInterstitialId());
        fbInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad arg0) {
                // Pairs with the hide broadcast sent in onAdLoaded, then opens the category after
                // the ad is dismissed.
                activity.sendBroadcast(new Intent("action.it.com.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
                openCategoryActivity();
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError arg1) {
                // Falls back to StartApp; the loading dialog stays visible until a StartApp
                // callback hides it.
                fbInterstitial.destroy();
                showStartAppAd();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                hideLoadingDialog();
                // Sends the hide broadcast just before the ad is shown; onInterstitialDismissed
                // sends the matching show broadcast.
                activity.sendBroadcast(new Intent("action.it.com.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
                fbInterstitial.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad arg0) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad arg0) {
            }
        });
        fbInterstitial.loadAd();
    }

    private void showAdMobAd() {
        showLoadingDialog();
        // Initializes AdMob with the app id from resources, then creates a fresh interstitial for
        // each call.
        MobileAds.initialize(activity, getString(R.string.admob_app_id));
        // Create the interstitial.
        interstitial = new com.google.android.gms.ads.InterstitialAd(activity);
        interstitial.setAdUnitId(getString(R.string.admob_unitid_intertistial));
        // Set the ad listener.
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                activity.sendBroadcast(new Intent("action.it.com.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
                openCategoryActivity();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideLoadingDialog();
                activity.sendBroadcast(new Intent("action.it.com.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
                // Shows the ad as soon as it loads; onAdClosed later opens the category.
                interstitial.show();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                hideLoadingDialog();
                // On load failure the user still reaches the category, without an ad.
                openCategoryActivity();
            }
        });
        loadAdMobRequest();
    }

    private void loadAdMobRequest() {
        // A load is requested only when this interstitial is neither loading nor loaded. The test
        // device ids are passed to the request builder as given.
        if (!interstitial.isLoading() && !interstitial.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("5505BC2231AB107ADE148F0463315F45")
                    .addTestDevice("2F8B27387DD0ACBC48B47ABCB0508AF5").build();
            interstitial.loadAd(adRequest);
        }
    }

    private void createLoadingDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View confirmView = inflater.inflate(R.layout.view_dialog_loading, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);
        // Not cancelable, so the back key can't dismiss it; only hideLoadingDialog closes it.
        builder.setCancelable(false);
        builder.setView(confirmView);
        loadingDialog = builder.create();
        // A transparent window background leaves only the inflated loading view visible.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        // The isShowing check makes repeated calls from several ad callbacks do nothing once the
        // dialog is gone.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
