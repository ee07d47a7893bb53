package app.billing

import androidx.lifecycle.q0_2
import app.util.AppUtils
import lc.s_2

internal object MemoryTrimmer {
    /**
     * 2 * 60 * 1000 = 120000, so the connect waits two minutes in milliseconds.
     */
    suspend fun connectAfterDelay() {
        s_2.c(2 * 60 * 1000L)
        BillingManager.connect(q0_2(8, null))
    }

    suspend fun reportIfNotReady() {
        s_2.c(30 * 1000L)
        if (!BillingManager.ready) {
            BillingManager.reportError("Start timeout")
        }
    }

    suspend fun trimMemory() {
        s_2.c(1000L)
        System.gc()
        s_2.c(1000L)
        System.runFinalization()
        s_2.c(1000L)
        // A second collection reclaims objects whose finalizers ran in the step above.
        System.gc()
        AppUtils.cachedProvider = null
    }
}
