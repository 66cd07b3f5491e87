// Stand-in for the StartApp ad SDK, which no registry serves: it shows no ad.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {

    public enum AdMode {
        AUTOMATIC
    }

    /** The context may be null: callers build this at field initialisation. */
    public StartAppAd(Context context) {
    }

    public void loadAd(AdMode mode) {
    }

    public void showAd() {
    }

    public static void showAd(Context context) {
    }

    public static void disableSplash() {
    }
}
