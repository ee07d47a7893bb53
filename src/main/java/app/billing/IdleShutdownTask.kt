/*
 * Delays billing shutdown until nothing is listening. After the wait it cancels and clears the
 * shared BillingManager.syncJob. If the purchase, SKU-detail and ready listener lists are all
 * empty it disconnects; otherwise it launches a fresh check as the new sync job.
 */
package app.billing

import app.util.AppHolder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IdleShutdownTask(private val delayMillis: Long) {
    suspend fun shutdownWhenIdle() {
        // A delay of 0 or less falls back to 60 s, so the rescheduled check (built with 0) repeats
        // once a minute.
        val delay = if (delayMillis > 0L) delayMillis else 60 * 1000L
        kotlinx.coroutines.delay(delay)
        BillingManager.syncJob?.cancel(null)
        BillingManager.syncJob = null
        if (BillingManager.purchaseListeners.isEmpty() && BillingManager.skuDetailsListeners.isEmpty() && BillingManager.readyListeners.isEmpty()) {
            BillingManager.disconnect()
        } else {
            BillingManager.syncJob?.cancel(null)
            BillingManager.syncJob = null
            BillingManager.syncJob = AppHolder.primaryTask.launch(
                block = { IdleShutdownTask(0L).shutdownWhenIdle() }
            )
        }
    }

    suspend fun awaitCancellable() {
        try {
            delay(delayMillis)
        } catch (e: CancellationException) {
            // cancellation just ends the wait
        }
    }
}
