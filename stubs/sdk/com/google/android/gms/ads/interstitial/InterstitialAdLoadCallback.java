// Stand-in for the AdMob SDK, which can't be had here.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdError;

public abstract class InterstitialAdLoadCallback {
    public abstract void onAdLoaded(InterstitialAd interstitialAd);

    /**
     * Takes a plain AdError here, where the SDK passes a LoadAdError, a subclass of it.
     */
    public abstract void onAdFailedToLoad(AdError adError);
}
