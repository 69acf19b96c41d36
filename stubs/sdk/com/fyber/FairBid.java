// Stand-in for the FairBid SDK, which can't be had here: starting it does nothing.
package com.fyber;

import android.app.Activity;

public class FairBid {
    /**
     * The appId is ignored here, while the SDK keeps it for the start that follows.
     */
    public static FairBid configureForAppId(String appId) {
        return new FairBid();
    }

    public void start(Activity activity) {
    }
}
