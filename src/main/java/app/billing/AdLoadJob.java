package app.billing;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.p0_2;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.internal.ads.zf0;
import com.pelderex.vespadiag.MyApp;

import java.util.ArrayList;

import app.util.AppHolder;
import lc.s_2;

/**
 * Coroutine job with two modes chosen by kind. Kind 0 builds the banner and attaches it to the
 * frame. Any other kind initializes the ads SDK once, then launches a kind-0 job for the live
 * activity.
 */
public final class AdLoadJob extends h9.e_2 implements o9.c_2 {
    public final int kind;
    public final BannerAdManager manager;

    public AdLoadJob(BannerAdManager manager, f9.e_2 continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final f9.e_2 g(f9.e_2 continuation, Object obj) {
        // Every kind other than 0 maps to 1, so only these two modes ever run.
        switch (kind) {
            case 0:
                return new AdLoadJob(this.manager, continuation, 0);
            default:
                return new AdLoadJob(this.manager, continuation, 1);
        }
    }

    @Override
    public final Object r(Object obj, Object obj2) {
        int i = this.kind;
        lc.r_2 coroutineScope = (lc.r_2) obj;
        f9.e_2 continuation = (f9.e_2) obj2;
        switch (i) {
            case 0:
                // Each call makes a fresh job through g and runs its body directly with unit; the
                // incoming scope object is not otherwise used.
                AdLoadJob loadJob = (AdLoadJob) g(continuation, coroutineScope);
                b9.r_2 unit = b9.r_2.a;
                loadJob.i(unit);
                return unit;
            default:
                AdLoadJob initJob = (AdLoadJob) g(continuation, coroutineScope);
                b9.r_2 unit2 = b9.r_2.a;
                initJob.i(unit2);
                return unit2;
        }
    }

    @Override
    public final Object i(Object obj) {
        int i = this.kind;
        b9.r_2 unit = b9.r_2.a;
        switch (i) {
            case 0: {
                c5.b_2.F(obj);
                BannerAdManager manager = this.manager;
                int frameId = manager.adFrameId;
                // isAdAllowed has side effects: it hides the ad when loading is refused, so
                // nothing below runs in that case.
                if (manager.isAdAllowed()) {
                    try {
                        // Any throw from here on is swallowed. The banner then stays unattached
                        // and the frame keeps its previous visibility.
                        h.g_2 activity = (h.g_2) manager.activityRef.get();
                        u3.h_2 adView = new u3.h_2(activity);
                        adView.setAdUnitId(manager.adUnitId);
                        adView.setAdSize(u3.g_2.i);
                        // One listener is created per manager and reused on reloads; hideAd
                        // detaches it by clearing A and dropping the field.
                        if (manager.adListener == null) {
                            zf0 listener = new zf0();
                            listener.A = manager;
                            manager.adListener = listener;
                        }
                        adView.setAdListener(manager.adListener);
                        u3.e_2 builder = new u3.e_2(7);
                        builder = (u3.e_2) ((u3.e_2) ((u3.e_2) ((u3.e_2) builder.M0("vespa")).M0("scooter")).M0("piaggio")).M0("moped");
                        adView.b(new u3.f_2((u3.e_2) ((u3.e_2) builder.M0("motorcycle")).M0("motorbike")));
                        // Stored before the frame lookups, so if those throw, hideAd can still
                        // release the view.
                        manager.adView = adView;
                        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                        adView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                        ((ViewGroup) activity.findViewById(frameId)).addView(adView);
                        ((ViewGroup) activity.findViewById(frameId)).setVisibility(0);
                    }
                    catch (Throwable ignored) {
                    }
                }
                return unit;
            }
            default: {
                c5.b_2.F(obj);
                // Double-checked locking on a volatile flag. The outer test skips the lock once
                // init is done; the inner test stops two jobs from both initializing. The flag is
                // set even when init throws, so a failed init is never retried.
                if (!BannerAdManager.adsInitialized) {
                    synchronized (BannerAdManager.class) {
                        if (!BannerAdManager.adsInitialized) {
                            try {
                                MyApp app = AppHolder.app;
                                MobileAds.a(app == null ? null : app);
                                ArrayList list = new ArrayList<>();
                                MobileAds.b(new u3.n_2(list));
                            }
                            catch (Throwable ignored) {
                            }
                            BannerAdManager.adsInitialized = true;
                        }
                    }
                }

                h.g_2 activity = (h.g_2) this.manager.activityRef.get();
                if (activity != null) {
                    AdLoadJob adLoadJob = new AdLoadJob(this.manager, null, 0);
                    s_2.k(p0_2.e(activity), null, adLoadJob, 3);
                }
                return unit;
            }
        }
    }
}
