package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import app.billing.BannerAdManager;

/**
 * The app's banner listener (in a library package name): a loaded banner marks its manager as showing an ad,
 * a failed one hides the banner frame. {@link #A} is the manager, cleared when the manager hides its ad.
 */
public final class zf0 extends AdListener {
    public BannerAdManager A;

    @Override
    public void onAdLoaded() {
        BannerAdManager manager = A;
        if (manager != null) {
            manager.adShowing = true;
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        BannerAdManager manager = A;
        if (manager != null) {
            manager.hideAd();
        }
    }
}
