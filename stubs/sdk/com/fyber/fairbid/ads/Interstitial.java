// Stand-in for the FairBid SDK, which can't be had here: no ad service is reached, so every request
// ends unfilled and no ad is ever available.
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public class Interstitial {
    private static InterstitialListener listener;

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    /**
     * Both callbacks run at once inside this call, not later, as they would after the SDK's
     * network request.
     */
    public static void request(String placementId) {
        if (listener != null) {
            listener.onRequestStart(placementId);
            listener.onUnavailable(placementId);
        }
    }

    public static boolean isAvailable(String placementId) {
        return false;
    }

    public static void show(String placementId, Activity activity) {
        if (listener != null)
            listener.onShowFailure(placementId);
    }
}
