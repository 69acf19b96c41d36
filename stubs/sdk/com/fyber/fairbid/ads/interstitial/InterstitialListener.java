// Stand-in for the FairBid SDK, which can't be had here: the interstitial events of a placement.
package com.fyber.fairbid.ads.interstitial;

public interface InterstitialListener {
    void onRequestStart(String placementId);

    void onAvailable(String placementId);

    void onUnavailable(String placementId);

    void onShow(String placementId);

    void onShowFailure(String placementId);

    void onClick(String placementId);

    void onHide(String placementId);
}
