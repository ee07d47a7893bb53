// Stand-in for Google Mobile Ads SDK's com.google.android.gms.ads.AdView (see BaseAdView: a plain view).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
