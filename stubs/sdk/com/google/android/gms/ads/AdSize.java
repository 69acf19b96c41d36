// Stand-in for the AdMob SDK, which can't be had here.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no size here, whereas the SDK's BANNER is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize();
}
