package app.billing

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData

/**
 * The Pro licence state. [licensed] is the one flag every screen reads; null or false is not Pro.
 * The cached value in [prefs] is written by [BillingManager.syncProState] from a purchase query
 * (and by [closeBillingAndStartSync] only when asked to persist the value it is given).
 */
object ProState {
    /** The key the verified state is cached under in [prefs]. */
    const val KEY = "aer123vqgfdg"

    /** Static field for Java (a lateinit property of an object). */
    lateinit var prefs: SharedPreferences

    @JvmField
    val licensed = MutableLiveData<Boolean>()

    /**
     * Shows the cached state at once, then (re)starts the billing connection, whose purchase query
     * sets the state for real. With [persist] the given state is also written to [prefs].
     */
    fun closeBillingAndStartSync(isPro: Boolean, persist: Boolean) {
        licensed.value = isPro
        if (persist) {
            prefs.edit().putBoolean(KEY, isPro).apply()
        }
        BillingManager.connect(app.billing.PurchaseQueryTask(8, null))
    }

    /** Caches a state found by a purchase query (BillingManager.syncProState). */
    internal fun store(isPro: Boolean) {
        if (::prefs.isInitialized) {
            prefs.edit().putBoolean(KEY, isPro).apply()
        }
    }
}
