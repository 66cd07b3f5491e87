// Stand-in for the StartApp ad SDK, which no registry serves: it shows no ad.
package com.startapp.sdk.adsbase;

public class SDKAdPreferences {

    /**
     * The age is ignored here, while the real SDK keeps it for ad targeting.
     */
    public SDKAdPreferences setAge(int age) {
        return this;
    }
}
