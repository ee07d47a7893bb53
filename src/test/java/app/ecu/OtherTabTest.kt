/*
 * Tests the Other tab (index 4) against a CanableStandIn ECU. otherTab connects, can first add a
 * pro purchase, and opens the tab. It requires connecting to have loaded ecuInfo, then resets
 * toasts so done() sees only the "Done" of the action under test. Each test clicks a button,
 * follows its dialogs through Bike, and checks what the ECU recorded: resets, ASR bytes, VIN or
 * dashboard faults. The @After hook empties the shared purchase list.
 */
package app.ecu

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.CanableStandIn
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class OtherTabTest {
    private val canable = CanableStandIn()
    private val ecu = canable.ecu

    @After
    fun unpay() = synchronized(BillingClient.testPurchases) { BillingClient.testPurchases.clear() }

    private fun otherTab(pro: Boolean = false): ActMain {
        // The purchase goes in before connecting, under the same lock the @After hook takes.
        if (pro) synchronized(BillingClient.testPurchases) {
            BillingClient.testPurchases.add(Purchase("""{"productId":"pro","purchaseToken":"t1","acknowledged":true}""", "s"))
        }
        val main = Bike.connect(Bike.start(canable))
        Bike.tab(main, 4)
        // check throws IllegalStateException if connecting did not already load the ECU info.
        check(main.ecuInfo != null)
        ShadowToast.reset()
        return main
    }

    /**
     * Counts requests whose first bytes equal the given values. Each byte is masked with 0xFF, so
     * 0xAA matches the signed byte -86.
     */
    private fun requests(vararg head: Int) = ecu.requests.count { (_, r) -> r.size >= head.size && head.indices.all { r[it].toInt() and 0xFF == head[it] } }

    /**
     * Waits the default time for the latest toast to read "Done".
     */
    private fun done() = Bike.idleUntil { ShadowToast.getTextOfLatestToast() == "Done" }

    private fun page(main: ActMain) = main.supportFragmentManager.fragments.filterIsInstance<OtherFragment>().single().requireView()

    private fun text(main: ActMain, id: Int) = main.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun ecuInfoShowsTheIdentityAndKeepsIt() {
        val main = otherTab()
        val auto = main.ecuInfo
        Bike.click(main, R.id.ecuInfo)
        assertTrue(Bike.idleUntil { Bike.dialogText().contains("ZAPM8170000012345") })
        assertTrue(Bike.dialogText(), Bike.dialogText().contains("CM295301"))
        // The click replaces the info read on connect with a new object, the identity check shows,
        // and it is a ProfileInfo holding the VIN.
        assertTrue(main.ecuInfo !== auto)
        assertEquals("ZAPM8170000012345", (main.ecuInfo as ProfileInfo).vin)
    }

    @Test
    fun useObdHidesTheEcuButtonsAndReadsEcuInfoOverObd() {
        val main = otherTab()
        page(main).findViewById<View>(R.id.useObd)!!.performClick()
        Bike.idle(100)
        assertTrue(main.useObd)
        // OBD mode hides buttons2 on this page.
        assertEquals(View.GONE, page(main).findViewById<View>(R.id.buttons2)!!.visibility)
        Bike.click(main, R.id.ecuInfo)
        assertTrue(Bike.dialogText(), Bike.idleUntil(20000) { Bike.dialogText().contains("ZAPM8170000012345") })
        val lines = Bike.dialogText().split("\n")
        // Split into lines so each field must stand as a whole line, not merely as part of one.
        assertTrue(Bike.dialogText(), "PartNum: CM295301" in lines && "HardVer: HW MIU3G" in lines)
        // Read over OBD, the info is a PartInfo, not the ProfileInfo of ECU mode.
        assertTrue(main.ecuInfo is PartInfo)
        assertEquals("CM295301", main.ecuInfo!!.partNum)
    }

    @Test
    fun resetAdaptiveRunsTheResetRoutine() {
        val main = otherTab()
        Bike.click(main, R.id.resetAdaptive)
        assertTrue(done())
        assertEquals(1, ecu.adaptiveResets)
    }

    @Test
    fun tpsResetAsksTwiceThenSendsFiveRequests() {
        val main = otherTab(pro = true)
        Bike.click(main, R.id.tps)
        assertTrue(Bike.idleUntil { Bike.dialogText().contains("DANGER") })
        // The reset takes two confirmations, the backup warning and then "Are you sure", before
        // the ECU sees its five requests.
        Bike.clickDialogButton("eeprom is backed up")
        assertTrue(Bike.dialogText().contains("Are you sure"))
        Bike.clickDialogButton("YES")
        assertTrue(done())
        assertEquals(5, ecu.tpsResets)
    }

    @Test
    fun tpsResetNeedsPro() {
        val main = otherTab()
        Bike.click(main, R.id.tps)
        // Without pro the licence dialog shows and not one reset request reaches the ECU.
        assertTrue(Bike.idleUntil { Bike.dialogText().contains("Pro licence is required") })
        assertEquals(0, ecu.tpsResets)
    }

    @Test
    fun tpsResetIsRefusedWhileTheEngineRuns() {
        val pro = otherTab(pro = true)
        // The rpm is set after connecting, so the refusal comes from the engine check made when
        // the button is clicked.
        ecu.rpm = 1500
        Bike.click(pro, R.id.tps)
        assertTrue(Bike.idleUntil { Bike.dialogText().contains("Please stop the engine") })
        assertEquals(0, ecu.tpsResets)
    }

    @Test
    fun dashboardSilenceIsReportedAndPollingResumes() {
        val main = otherTab()
        // The dashboard goes silent only after connecting, so the timeout comes from the version
        // request itself.
        ecu.dashboardPresent = false
        Bike.click(main, R.id.tftVer)
        assertTrue(Bike.idleUntil(20000) { Bike.dialogText().contains("timeout") })
        // The activity stays active after the timeout.
        assertTrue(main.active)
    }

    @Test
    fun asrButtonsSetTheRecordAndShowTheStatus() {
        val main = otherTab()
        // Both ASR records start as "On"; each click must change only its own status.
        assertTrue(Bike.idleUntil { text(main, R.id.asr1status) == "On" })
        Bike.click(main, R.id.asr1off)
        assertTrue(Bike.idleUntil { text(main, R.id.asr1status) == "Off" })
        Bike.click(main, R.id.asr2off)
        assertTrue(Bike.idleUntil { text(main, R.id.asr2status) == "Off" })
        Bike.click(main, R.id.asr1on)
        assertTrue(Bike.idleUntil { text(main, R.id.asr1status) == "On" })
        // After off, off, on the ECU's record ends as the two bytes 0xAA and 0xFF.
        assertEquals(listOf(0xAA, 0xFF), ecu.asr.map { it.toInt() and 0xFF })
    }

    @Test
    fun writeVinWritesTheEditedVin() {
        // GetStringDialog sizes itself from the activity's display, which needs a real activity context.
        System.setProperty("robolectric.createActivityContexts", "true")
        // finally clears the property even if startup throws, so later tests in the same JVM run
        // without it.
        val main = try { otherTab(pro = true) } finally { System.clearProperty("robolectric.createActivityContexts") }
        Bike.click(main, R.id.writeVin)
        // The dialog is filled with the VIN read from the ECU; the test waits for that before
        // editing it.
        assertTrue(Bike.idleUntil { Bike.dialog()?.findViewById<EditText>(R.id.text)?.text?.toString() == "ZAPM8170000012345" })
        Bike.dialog()!!.findViewById<EditText>(R.id.text)!!.setText("ZAPM8170000099999")
        Bike.dialog()!!.findViewById<View>(R.id.ok)!!.performClick()
        assertTrue(done())
        assertEquals("ZAPM8170000099999", ecu.vin)
    }

    @Test
    fun dashboardVersionIsShown() {
        val main = otherTab()
        Bike.click(main, R.id.tftVer)
        assertTrue(Bike.idleUntil(20000) { Bike.dialogText().contains("Dashboard Version") })
        assertTrue(Bike.dialogText(), Bike.dialogText().contains("2023-04"))
    }

    @Test
    fun dashboardDtcsAreReadAndCleared() {
        val main = otherTab()
        Bike.click(main, R.id.tftDTCread)
        // Any dialog text holding "P" counts as a listed code; the dialog is dismissed before the
        // clear button is used.
        assertTrue(Bike.idleUntil(20000) { Bike.dialogText().contains("P") })
        Bike.dialog()!!.dismiss()
        Bike.click(main, R.id.tftDTCclear)
        assertTrue(done())
        // Clearing empties the ECU's dashboard fault list.
        assertTrue(ecu.dashboardFaults.isEmpty())
    }
}
