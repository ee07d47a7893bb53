package app.billing

import app.util.AppHolder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Billing work of kind 8: queries the owned purchases, lets PurchaseRestoreJob (kind 0) store the
 * Pro state they give, then runs [after] with the purchases (may be null).
 */
class PurchaseQueryTask(@JvmField val kind: Int, @JvmField val after: Function1<Any?, Any?>?) : BillingTask {
    override fun run(client: BillingClient?) {
        if (client == null) {
            val result = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                .setDebugMessage(BillingManager.statusMessage ?: "Billing unavailable")
                .build()
            finish(result, emptyList())
            return
        }
        BillingManager.paused = true
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        client.queryPurchasesAsync(params) { result, purchases -> finish(result, purchases) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun finish(result: BillingResult, purchases: List<Purchase>) {
        AppHolder.primaryTask.launch {
            (PurchaseRestoreJob(result, purchases, null) as suspend CoroutineScope.() -> Unit).invoke(this)
            after?.invoke(purchases)
        }
    }
}
