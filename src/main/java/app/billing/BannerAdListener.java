package app.billing;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * The app's banner listener: a loaded banner marks its manager as showing an ad,
 * a failed one hides the banner frame. {@link #manager} is the manager, cleared when the manager hides its ad.
 */
public final class BannerAdListener extends AdListener {
    public BannerAdManager manager;

    @Override
    public void onAdLoaded() {
        BannerAdManager manager = this.manager;
        if (manager != null) {
            manager.adShowing = true;
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        BannerAdManager manager = this.manager;
        if (manager != null) {
            manager.hideAd();
        }
    }
}
