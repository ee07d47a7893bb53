/*
 * Runs the Pro licence flow through the main screen, using BillingClient.testPurchases as the
 * store's purchase list; that list is shared across tests and guarded by its own lock. Each test
 * starts the screen and waits until the licence query has saved its answer under ProState.KEY. It
 * then checks ProState.licensed, the saved flag, the ad banner in adFrame and whether the Remove
 * speed limit job is let through. A purchase added with pay() is found by any query that runs
 * after it, and unpaid() empties the list after every test.
 */
package app.billing

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class ProLicenceTest {
    /**
     * Clears the shared purchase list so a purchase from one test never makes the next one Pro.
     */
    @After
    fun unpaid() = synchronized(BillingClient.testPurchases) { BillingClient.testPurchases.clear() }

    /** The test's own payment: the store then holds a "pro" purchase. */
    private fun pay(state: Int = 1, acknowledged: Boolean = false) = synchronized(BillingClient.testPurchases) {
        // purchaseState and acknowledged go into the purchase JSON as given; the default state 1
        // is the one the paid test expects to end as Pro.
        BillingClient.testPurchases.add(Purchase("""{"productId":"pro","purchaseToken":"t1","purchaseState":$state,"acknowledged":$acknowledged}""", "s"))
    }

    /**
     * Waits for the key to be saved, which these tests take as the end of the first licence query,
     * so the checks after it see that query's result.
     */
    private fun startQueried(): ActMain = Bike.start(null).also { assertTrue(Bike.idleUntil { ProState.prefs.contains(ProState.KEY) }) }

    /**
     * The banner container, which stays in the layout whether or not an ad is shown.
     */
    private fun adFrame(main: ActMain) = main.findViewById<ViewGroup>(R.id.adFrame)!!

    /** Opens the BINs tab's Pro job (Remove speed limit), which asks for the licence first. */
    private fun proJob(main: ActMain) {
        // Tab 3 is the BINs tab.
        Bike.tab(main, 3)
        Bike.click(main, R.id.removeSpeedlimit)
    }

    @Test
    fun unpaidMeansNotProSavedAndABanner() {
        val main = startQueried()
        assertEquals(false, ProState.licensed.value)
        // Reading with a default of true means this passes only if false was actually saved.
        assertFalse(ProState.prefs.getBoolean(ProState.KEY, true))
        val frame = adFrame(main)
        assertTrue(Bike.idleUntil { frame.childCount == 1 && frame.getChildAt(0) is AdView && frame.isShown })
    }

    @Test
    fun aPendingPurchaseIsNotPro() {
        // State 4, even when acknowledged, is what this test treats as a pending purchase, and it
        // must not unlock Pro.
        pay(state = 4, acknowledged = true)
        startQueried()
        assertEquals(false, ProState.licensed.value)
    }

    @Test
    fun upgradeEndsInTheInstallCheckWhenBillingCannotSell() {
        val main = startQueried()
        proJob(main)
        assertTrue(Bike.dialogText().contains("Pro licence is required for this feature"))
        Bike.clickDialogButton("Upgrade")
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Retrieving information" })
        assertTrue(Bike.idleUntil { Bike.dialogText().contains("Buy") })
        Bike.clickDialogButton("Buy")
        assertTrue(Bike.idleUntil { Bike.dialogText().startsWith("Installation from Play Store is required") })
        assertEquals(false, ProState.licensed.value)
        // No activity was started, so the failed Buy opened neither the store nor any page.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun paidUpgradeMakesTheAppProForGood() {
        val main = startQueried()
        val frame = adFrame(main)
        assertTrue(Bike.idleUntil { frame.childCount == 1 })
        proJob(main)
        // The purchase is added after the licence dialog has opened, so it is found by the query
        // that Upgrade and Buy set off.
        pay()
        Bike.clickDialogButton("Upgrade")
        assertTrue(Bike.idleUntil { Bike.dialogText().contains("Buy") })
        Bike.clickDialogButton("Buy")
        assertTrue(Bike.idleUntil { ProState.licensed.value == true })
        // Buying also acknowledges the entry on the shared list.
        assertTrue(BillingClient.testPurchases[0].isAcknowledged)
        assertTrue(Bike.idleUntil { ProState.prefs.getBoolean(ProState.KEY, false) })
        // Once Pro, the banner is removed and its frame hidden.
        assertEquals(0, frame.childCount)
        assertFalse(frame.isShown)
        Bike.click(main, R.id.removeSpeedlimit)
        // Once Pro, the same button gets past the licence check and opens the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).nextStartedActivity?.action)
        // A later start of the screen shows no banner.
        val again = Bike.start(null)
        // The half-second wait gives any banner time to be added before the count is checked.
        Bike.idle(500)
        assertEquals(0, adFrame(again).childCount)
    }
}
