/*
 * Loads a banner ad into a BannerAdManager's frame, in one of two modes picked by kind. Kind 1
 * initializes the Mobile Ads SDK once per process and then launches a kind 0 job on the activity's
 * lifecycle scope. Kind 0 passes the manager's isAdAllowed gate, builds an AdView with the
 * manager's unit id and shared listener, requests an ad and attaches the view. The job reads and
 * writes the manager's adView and adListener fields, and the static adsInitialized flag guarded by
 * the BannerAdManager class lock. The body never suspends, so a started run finishes in one pass.
 */
package app.billing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;

import app.util.AppHolder;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class AdLoadJob extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Mode selector. 0 loads the banner, and create, invoke and invokeSuspend treat any other
     * value as the initialization mode.
     */
    public final int kind;
    public final BannerAdManager manager;

    public AdLoadJob(BannerAdManager manager, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final Continuation create(Object receiver, Continuation continuation) {
        // Each run needs a fresh instance because a coroutine body carries its own continuation.
        // The new instance gets the same manager reference.
        switch (kind) {
            case 0:
                return new AdLoadJob(this.manager, continuation, 0);
            default:
                return new AdLoadJob(this.manager, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        switch (this.kind) {
            case 0:
                // Each call makes a fresh job through create and runs its body directly with unit; the
                // incoming scope object is not otherwise used.
                AdLoadJob loadJob = (AdLoadJob) create(coroutineScope, continuation);
                Unit unit = Unit.INSTANCE;
                loadJob.invokeSuspend(unit);
                return unit;
            default:
                AdLoadJob initJob = (AdLoadJob) create(coroutineScope, continuation);
                Unit unit2 = Unit.INSTANCE;
                initJob.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                ResultKt.throwOnFailure(result);
                BannerAdManager manager = this.manager;
                int frameId = manager.adFrameId;
                // isAdAllowed has side effects. When pro is active or the frame can't be shown, it
                // hides any ad, and for pro it also disables the manager. A true result means
                // canShowAd has just found a live, non-finishing activity and the frame view.
                if (manager.isAdAllowed()) {
                    // A banner already in the frame stays (the SDK reloads it by itself): one per frame.
                    if (manager.adView != null) {
                        return unit;
                    }
                    try {
                        // Any failure while building or attaching the view, such as the activity
                        // having been collected, is swallowed by the catch below and not reported.
                        AppCompatActivity activity = (AppCompatActivity) manager.activityRef.get();
                        AdView adView = new AdView(activity);
                        adView.setAdUnitId(manager.adUnitId);
                        adView.setAdSize(AdSize.BANNER);
                        // One listener is created per manager and reused on reloads; hideAd
                        // detaches it by clearing manager and dropping the field.
                        if (manager.adListener == null) {
                            BannerAdListener listener = new BannerAdListener();
                            listener.manager = manager;
                            manager.adListener = listener;
                        }
                        adView.setAdListener(manager.adListener);
                        AdRequest.Builder builder = new AdRequest.Builder();
                        builder = builder.addKeyword("vespa").addKeyword("scooter").addKeyword("piaggio").addKeyword("moped");
                        adView.loadAd(builder.addKeyword("motorcycle").addKeyword("motorbike").build());
                        // Stored before attaching, so the null check above refuses a second AdView
                        // while this one is in place.
                        manager.adView = adView;
                        // Full width and natural height inside the frame. The frame is then made
                        // visible because hideAd leaves it GONE.
                        adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((ViewGroup) activity.findViewById(frameId)).addView(adView);
                        ((ViewGroup) activity.findViewById(frameId)).setVisibility(View.VISIBLE);
                    }
                    catch (Throwable ignored) {
                    }
                }
                return unit;
            }
            default: {
                ResultKt.throwOnFailure(result);
                // Double-checked: once the volatile flag is set, the read skips the lock. The
                // second read under the class lock stops two jobs from initializing at the same
                // time.
                if (!BannerAdManager.adsInitialized) {
                    synchronized (BannerAdManager.class) {
                        if (!BannerAdManager.adsInitialized) {
                            try {
                                MobileAds.initialize(AppHolder.app);
                                MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(new ArrayList<>()).build());
                            }
                            catch (Throwable ignored) {
                            }
                            // Set even when initialization threw, so a failed start is not retried
                            // in this process.
                            BannerAdManager.adsInitialized = true;
                        }
                    }
                }

                // The weak reference may already be cleared by onDestroy or by a pro license, and
                // then no load is launched.
                AppCompatActivity activity = (AppCompatActivity) this.manager.activityRef.get();
                if (activity != null) {
                    // Null completion, because the launch supplies its own continuation through
                    // create.
                    AdLoadJob adLoadJob = new AdLoadJob(this.manager, null, 0);
                    // lifecycleScope ties the load to the activity, so the job is cancelled when
                    // the activity is destroyed.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, adLoadJob);
                }
                return unit;
            }
        }
    }
}
