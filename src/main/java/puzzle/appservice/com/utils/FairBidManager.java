/*
 * FairBid has a single global interstitial listener, and this class routes its events to
 * per-placement callbacks kept in a static map. init installs that listener before starting the
 * SDK, so events after start find it in place. loadInterstitial registers the placement's callback
 * first, then shows an ad that is ready or requests one. Events for a placement with no registered
 * callback are dropped.
 */
package puzzle.appservice.com.utils;

import android.app.Activity;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class FairBidManager {
    private static final String APP_ID = "109613";
    public static String beforeConnectPlacementId = "197405";
    public static String startupPlacementId = "197406";
    /**
     * One callback per placement id; a later loadInterstitial for the same id replaces the earlier
     * callback, so only the newest caller hears that placement's events.
     */
    private static final Map<String, FairBidInterface> callbacks = new HashMap<>();

    /**
     * Starts FairBid and hands its interstitial events on to the callbacks of their placement.
     */
    public static void init(Activity activity) {
        Interstitial.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onRequestStart(String placementId) {
                on(placementId, FairBidInterface::onRequestStart);
            }

            @Override
            public void onAvailable(String placementId) {
                on(placementId, FairBidInterface::onAvailable);
            }

            @Override
            public void onUnavailable(String placementId) {
                on(placementId, FairBidInterface::onUnavailable);
            }

            @Override
            public void onShow(String placementId) {
                on(placementId, FairBidInterface::onShow);
            }

            @Override
            public void onShowFailure(String placementId) {
                on(placementId, FairBidInterface::onShowFailure);
            }

            @Override
            public void onClick(String placementId) {
                on(placementId, FairBidInterface::onClick);
            }

            @Override
            public void onHide(String placementId) {
                on(placementId, FairBidInterface::onHide);
            }
        });
        FairBid.configureForAppId(APP_ID).start(activity);
    }

    /**
     * Requests an interstitial for the placement, its events going to callback; with showOn given,
     * an ad that is ready already is shown on it at once.
     */
    public static void loadInterstitial(String placementId, FairBidInterface callback, Activity showOn) {
        // Registered before show or request, so the events those calls raise already find the
        // callback.
        callbacks.put(placementId, callback);
        // Example: with showOn null, the ad is always requested, and its onAvailable event then
        // reaches the callback, which must show the ad itself.
        if (showOn != null && Interstitial.isAvailable(placementId))
            Interstitial.show(placementId, showOn);
        else
            Interstitial.request(placementId);
    }

    private static void on(String placementId, Consumer<FairBidInterface> event) {
        FairBidInterface callback = callbacks.get(placementId);
        // Placements never passed to loadInterstitial have no entry, so their events are ignored.
        if (callback != null)
            event.accept(callback);
    }
}
