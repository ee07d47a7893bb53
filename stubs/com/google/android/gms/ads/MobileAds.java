// Stand-in for Google Mobile Ads SDK's com.google.android.gms.ads.MobileAds (play-services-ads is not on
// Maven Central): initialisation only records its settings; no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static volatile boolean initialized;
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        initialized = true;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Null passed to setRequestConfiguration.");
        }
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
