/*
 * Application subclass that fills the shared AppHolder singleton in attachBaseContext, then loads
 * persisted flags into AppState and starts the pro-status sync. AppHolder.app is set first because
 * the callback registration and preference reads below go through it.
 */
package com.pelderex.vespadiag

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.billing.ProState
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.prefs.AppState
import app.util.AppHolder
import app.util.ComponentCallbacksListener

class MyApp : Application() {
    init {
        // Forces the holder's initialiser to run before anything else that might require it.
        val holder = AppHolder.pendingItems
    }

    /**
     * Run before onCreate.
     */
    override fun attachBaseContext(base: Context?) {
        // Initialise singleton
        super.attachBaseContext(base)
        AppHolder.app = this
        AppHolder.mainHandler = Handler(Looper.getMainLooper())

        // A Main scope for UI-bound work and a Default scope for background work; neither is
        // cancelled in this class.
        AppHolder.primaryTask = CoroutineScope(Dispatchers.Main)
        AppHolder.secondaryTask = CoroutineScope(Dispatchers.Default)

        // Install ComponentCallbacks listener.
        AppHolder.app.registerComponentCallbacks(ComponentCallbacksListener())

        // Read saved state.
        with(AppState) {
            // Each read falls back to the field's current value, so a missing key keeps the
            // default declared in AppState.
            AppState.shownDisclaimer = prefs.getBoolean("shownDisclaimer", AppState.shownDisclaimer)
            AppState.shownNeedCanableWelcome = prefs.getBoolean("shownNeedCanableWelcome", AppState.shownNeedCanableWelcome)
            AppState.shownVespaSnoopHaveComms = prefs.getLong("shownVespaSnoopHaveComms", AppState.shownVespaSnoopHaveComms)
            AppState.shownVespaSnoopUI = prefs.getBoolean("shownVespaSnoopUI", AppState.shownVespaSnoopUI)
            AppState.shownSlowWrite = prefs.getBoolean("shownSlowWrite", AppState.shownSlowWrite)
            AppState.shownCSV = prefs.getBoolean("shownCSV", AppState.shownCSV)
            AppState.shownMinimal = prefs.getBoolean("shownMinimal", AppState.shownMinimal)

            AppState.canableInitSuccess = prefs.getBoolean("canableInitSuccess", AppState.canableInitSuccess)
        }

        // Initialise the pro state.
        ProState.prefs = AppHolder.app.getSharedPreferences("thirdParty", Context.MODE_PRIVATE)
        val isPro = ProState.prefs.getBoolean("aer123vqgfdg", false)
        // Launched on the main dispatcher, so the sync body runs after attachBaseContext returns
        // rather than inside it.
        AppHolder.primaryTask.launch {
            ProState.closeBillingAndStartSync(isPro, false)
        }
    }

    /**
     * Run after attachBaseContext but before main or service.
     */
    override fun onCreate() {
        super.onCreate()

        // Runs on the Default scope, keeping this save off the main thread.
        AppHolder.secondaryTask.launch {
            AppState.save("dbg", "0")
        }
    }

    companion object {
        var weakInstance: WeakReference<*> = WeakReference(null)
    }
}
