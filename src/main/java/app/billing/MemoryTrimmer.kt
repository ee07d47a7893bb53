/*
 * Timed billing and memory steps for coroutines: a reconnect after two minutes, a start-timeout
 * error after 30 s if billing is not ready, and spaced gc/finalization calls that end by clearing
 * AppUtils.job.
 */
package app.billing

import app.util.AppUtils
import kotlinx.coroutines.delay

internal object MemoryTrimmer {
    suspend fun connectAfterDelay() {
        delay(2 * 60 * 1000L)
        BillingManager.connect(PurchaseQueryTask(8, null))
    }

    suspend fun reportIfNotReady() {
        delay(30 * 1000L)
        if (!BillingManager.ready) {
            BillingManager.reportError("Start timeout")
        }
    }

    suspend fun trimMemory() {
        delay(1000L)
        System.gc()
        delay(1000L)
        System.runFinalization()
        delay(1000L)
        System.gc()
        AppUtils.job = null
    }
}
