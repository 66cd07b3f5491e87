// Stand-in for the StartApp ad SDK, which no registry serves: it shows no ad.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {

    public enum AdMode {
        AUTOMATIC
    }

    public StartAppAd(Context context) {
    }

    /**
     * Nothing is requested here, while the SDK's loadAd fetches an ad over the network.
     */
    public void loadAd(AdMode mode) {
    }

    public void showAd() {
    }

    public static void showAd(Context context) {
    }

    public static void disableSplash() {
    }
}
