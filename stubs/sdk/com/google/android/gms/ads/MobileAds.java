// Stand-in for the AdMob SDK, which can't be had here: initializing it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
