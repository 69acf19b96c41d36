/*
 * Static holders for the loaded ads. loadHomeBanner builds the banner view and starts its load.
 * Each interstitial load writes its ad into the field only on success, so a failed load keeps the
 * earlier ad. showStartupAdFromSplash does nothing until the startup ad has arrived. After
 * showing, the ad stays in its field, so a second call shows the same object again.
 */
package puzzle.appservice.com.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.function.Consumer;

/**
 * The AdMob ads: the home banner and the interstitials shown before connecting and at start-up.
 */
public class AdsManager {
    private static final String TAG = "AdsManager";
    private static final String BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
    public static AdView homeBanner;
    public static InterstitialAd beforeConnectInterstitialAd;
    public static InterstitialAd startupAppInterstitialAd;
    public static boolean startupAdsShowedInSplash = false;

    public static void initializeAdmob(Activity activity) {
        MobileAds.initialize(activity);
    }

    public static void loadHomeBanner(Activity activity) {
        // Each call builds a new view and drops the previous banner from this field, so any layout
        // holding the old view keeps showing it.
        homeBanner = new AdView(activity);
        homeBanner.setAdSize(AdSize.BANNER);
        homeBanner.setAdUnitId(BANNER_ID);
        homeBanner.loadAd(new AdRequest.Builder().build());
    }

    public static void loadBeforeConnectAd(Activity activity) {
        loadInterstitial(activity, ad -> beforeConnectInterstitialAd = ad);
    }

    public static void loadStartupAdFromSplash(Activity activity) {
        loadInterstitial(activity, ad -> startupAppInterstitialAd = ad);
    }

    public static void showStartupAdFromSplash(Activity activity) {
        // Null until a load has succeeded, so an early call shows nothing and reports nothing.
        if (startupAppInterstitialAd != null)
            startupAppInterstitialAd.show(activity);
    }

    /**
     * keep runs only on success. A failed load is just logged, and the caller's field keeps its
     * previous value.
     */
    private static void loadInterstitial(Activity activity, Consumer<InterstitialAd> keep) {
        InterstitialAd.load(activity, INTERSTITIAL_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                keep.accept(ad);
            }

            @Override
            public void onAdFailedToLoad(AdError error) {
                Log.d(TAG, "onAdFailedToLoad: " + error.getMessage());
            }
        });
    }
}
