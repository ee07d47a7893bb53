package app.ecu3

import android.content.Intent
import android.hardware.usb.UsbManager
import android.text.format.DateUtils
import app.prefs.AppState
import com.pelderex.vespadiag.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CanableStandIn
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class CompanionPromptTest {
    private val canable = CanableStandIn()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun notShownAndFirstSeenDaysAgo() {
        AppState.shownVespaSnoopUI = false
        AppState.shownVespaSnoopHaveComms = System.currentTimeMillis() - 4 * DateUtils.DAY_IN_MILLIS
    }

    private fun probed(id: Int) = synchronized(canable.ecu.requests) { canable.ecu.requests.any { it.first == id && it.second[0] == 0x3E.toByte() } }

    private fun prompt() = Bike.idleUntil(5000) { Bike.allDialogText().contains("that you may be interested in") }

    /**
     * Taps Connect with no CANable, plugs it in while the CANable help is up, waits for the reads
     * after connecting, then closes the help. Returns whether the prompt shows.
     */
    private fun closeHelpOnceConnected(): Boolean {
        AppState.shownNeedCanableWelcome = false
        canable.unplug(app)
        val main = Bike.start(canable = null)
        Bike.click(main, R.id.connectInToolbar)
        val help = Bike.dialogs().single { Bike.texts(it.window!!.decorView).contains("CANable") }
        canable.plugIn(app)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, canable.device))
        // the reads after connecting open the session and end with the ECU identity
        assertTrue(Bike.idleUntil { main.link?.ready == 3 && Bike.allDialogText().contains("PartNum") })
        help.cancel()
        return prompt()
    }

    @Test
    fun closingTheHelpOnAReadyLinkBringsThePromptOnce() {
        assertTrue(closeHelpOnceConnected())
        assertTrue(probed(0x7E7))
        Bike.clickDialogButton("Info")
        val store = shadowOf(app).nextStartedActivity
        assertEquals("market", store.data!!.scheme)
        assertTrue(AppState.shownVespaSnoopUI)
        assertFalse(closeHelpOnceConnected())
    }

    @Test
    fun acceptingTheDisclaimerOnlyStartsTheWait() {
        AppState.shownVespaSnoopHaveComms = 0
        AppState.shownDisclaimer = false
        Bike.start(canable = null, disclaimerAccepted = false)
        Bike.clickDialogButton("Accept")
        assertTrue(Bike.idleUntil(3000) { AppState.shownVespaSnoopHaveComms > 0 })
        assertFalse(prompt())
    }

    @Test
    fun noPromptWhenNoModuleAnswers() {
        canable.ecu.probedModulesPresent = false
        assertFalse(closeHelpOnceConnected())
        assertTrue(Bike.idleUntil { probed(0x7E2) })
        assertFalse(AppState.shownVespaSnoopUI)
    }
}
