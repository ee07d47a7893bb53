package app.util

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import app.billing.MemoryTrimmer
import kotlinx.coroutines.launch

/**
 * Registered by MyApp: when the system asks the app to trim memory, one background trim job
 * (MemoryTrimmer.trimMemory, which clears AppUtils.job when done) runs at a time.
 */
class ComponentCallbacksListener : ComponentCallbacks2 {
    override fun onTrimMemory(level: Int) {
        if (AppUtils.job == null) {
            AppUtils.job = AppHolder.secondaryTask.launch { MemoryTrimmer.trimMemory() }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }
}
