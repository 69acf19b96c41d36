/*
 * Each method mirrors the InterstitialListener event of the same name, without the placement id
 * that FairBidManager uses to pick the callback.
 */
package puzzle.appservice.com.utils;

/**
 * The events of one FairBid interstitial placement.
 */
public interface FairBidInterface {
    void onRequestStart();

    void onAvailable();

    void onUnavailable();

    void onShow();

    void onShowFailure();

    void onClick();

    void onHide();
}
