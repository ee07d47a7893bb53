package app.billing

import android.os.Looper
import android.util.Log
import app.common.AppActionCoroutine
import app.background.BackgroundCoroutine
import app.common.ResultCallback
import app.util.AppHolder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The one Play billing connection. Work is handed in through [connect] and runs once the client is
 * connected; with no work pending for a minute the connection is closed again (IdleShutdownTask).
 * Everything here runs on the main thread (AppHolder.primaryTask and the billing callbacks).
 */
object BillingManager {
    @JvmField
    var billingClient: BillingClient? = null

    /**
     * Set when a setup attempt has finished, successfully or not; cleared only when a new
     * connection starts (banners wait for it, MemoryTrimmer reports a start that never ends).
     */
    @JvmField
    @Volatile
    var ready = false

    /** 0 not connected, 1 connecting, 2 connected. */
    @JvmField
    var connectionState = 0

    /** True while a purchases query is in flight. */
    @JvmField
    var paused = false

    /** The last billing error, shown when a purchase fails. */
    @JvmField
    var statusMessage: String? = null

    /** The pending idle shutdown. */
    @JvmField
    var syncJob: Job? = null

    /** Waiting purchase flows: product id and the callback that gets the purchase (or null). */
    @JvmField
    val purchaseListeners = ArrayList<Pair<String, ResultCallback>>()

    /** Callbacks waiting for a product details answer. */
    @JvmField
    val skuDetailsListeners = ArrayList<ResultCallback>()

    /** Work waiting for the connection. */
    @JvmField
    val readyListeners = ArrayList<BillingTask>()

    private var timeoutJob: Job? = null

    private val purchasesUpdated = PurchasesUpdatedListener { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Acknowledges new purchases, then re-queries and completes the waiting flows.
            launchJob(PurchaseRestoreJob(purchases, result, null))
        } else {
            if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                reportError("Purchase " + result.debugMessage)
            }
            for (sku in purchaseListeners.map { it.first }.distinct()) {
                completePurchases(sku, result.responseCode)
            }
        }
    }

    /** Starts one of the app's suspend lambdas (Java SuspendLambda classes) on the main scope. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun launchJob(job: Any): Job =
        AppHolder.primaryTask.launch(block = job as suspend CoroutineScope.() -> Unit)

    /**
     * Runs [task] now when connected, else queues it and starts the connection. Either way the idle
     * shutdown is rescheduled.
     */
    @JvmStatic
    fun connect(task: BillingTask) {
        syncJob?.cancel(null)
        syncJob = null
        val client = billingClient
        if (connectionState == 2 && client != null && client.isReady) {
            task.run(client)
        } else {
            readyListeners.add(task)
            if (connectionState != 1) {
                startConnection()
            }
        }
        syncJob = AppHolder.primaryTask.launch { IdleShutdownTask(0L).shutdownWhenIdle() }
    }

    private fun startConnection() {
        val app = AppHolder.app
        if (app == null) {
            reportError("No application")
            notifyReady()
            return
        }
        // A client whose setup failed is not reused.
        billingClient?.endConnection()
        val client = BillingClient.newBuilder(app)
            .setListener(purchasesUpdated)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        billingClient = client
        connectionState = 1
        ready = false
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                timeoutJob?.cancel(null)
                timeoutJob = null
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    // Not connected: queued work gets no client, and the next connect starts over.
                    connectionState = 0
                }
                launchJob(BackgroundCoroutine(billingResult, null, 2))
            }

            override fun onBillingServiceDisconnected() {
                connectionState = 0
                // Reconnects later when there is work (MemoryTrimmer queues an empty sync).
                AppHolder.primaryTask.launch { MemoryTrimmer.connectAfterDelay() }
            }
        })
        timeoutJob?.cancel(null)
        timeoutJob = AppHolder.primaryTask.launch { MemoryTrimmer.reportIfNotReady() }
    }

    /** Closes the connection; the next [connect] opens a new one. */
    @JvmStatic
    fun disconnect() {
        syncJob?.cancel(null)
        syncJob = null
        timeoutJob?.cancel(null)
        timeoutJob = null
        billingClient?.endConnection()
        billingClient = null
        connectionState = 0
    }

    @JvmStatic
    fun reportError(message: String) {
        statusMessage = message
        Log.w("Billing", message)
    }

    /** Stores the state a purchase query found and shows it. */
    @JvmStatic
    fun syncProState(isPro: Boolean) {
        ProState.store(isPro)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ProState.licensed.value = isPro
        } else {
            ProState.licensed.postValue(isPro)
        }
    }

    /** Runs the queued work: with the client when connected, else with null (billing unavailable). */
    @JvmStatic
    fun notifyReady() {
        val tasks = ArrayList(readyListeners)
        readyListeners.clear()
        val client = if (connectionState == 2) billingClient else null
        for (task in tasks) {
            task.run(client)
        }
    }

    /** Completes the waiting purchase flows whose product is among [purchases]. */
    @JvmStatic
    fun notifySkuDetails(purchases: List<*>) {
        for (listener in ArrayList(purchaseListeners)) {
            val purchase = purchases.firstOrNull { it is Purchase && it.products.contains(listener.first) } ?: continue
            purchaseListeners.remove(listener)
            listener.second.complete(purchase)
        }
    }

    /**
     * Ends every waiting purchase flow for [sku] without a purchase: the callback gets [code], the
     * billing response code (2 when the user closed the offer).
     */
    @JvmStatic
    fun completePurchases(sku: String, code: Int) {
        for (listener in ArrayList(purchaseListeners)) {
            if (listener.first == sku) {
                purchaseListeners.remove(listener)
                listener.second.complete(code)
            }
        }
    }

    /** AppActionCoroutine case 6 for one acknowledged purchase. */
    @JvmStatic
    fun purchaseAcknowledged(result: BillingResult, purchase: Purchase) {
        launchJob(AppActionCoroutine(result, purchase, null, 6))
    }
}
