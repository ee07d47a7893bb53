/*
 * Exercises how the main screen opens and closes its USB link to a CANable adapter: the toolbar
 * toggle, the permission request and its answer, and an adapter attached while the app runs.
 * sent() counts requests the adapter's ECU received on 0x7A0 with exact bytes, so tests can wait
 * for the fault read 19 02 FF or the keep-alive 3E 00. main.link is null when there is no link,
 * and the tests treat state 1 as waiting for permission and state 2 as open.
 */
package app.device

import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.WindowManager
import android.widget.CompoundButton
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.CanableStandIn
import testing.Bike

/** The toolbar's connect toggle and the USB events that open the CANable link. */
@RunWith(RobolectricTestRunner::class)
class CanableLinkTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun toggle(main: ActMain) = Bike.click(main, R.id.connectInToolbar)

    /**
     * Builds the expected bytes from the Int arguments, so 0x19, 0x02, 0xFF gives 19 02 FF. It
     * counts only exact matches sent to 0x7A0 and holds the requests list's lock while counting.
     */
    private fun sent(canable: CanableStandIn, vararg req: Int) =
        synchronized(canable.ecu.requests) { canable.ecu.requests.count { it.first == 0x7A0 && it.second.contentEquals(ByteArray(req.size) { i -> req[i].toByte() }) } }

    @Test
    fun toggleClosesAndReopensTheCanableAndReadsTheFaults() {
        val canable = CanableStandIn()
        val main = Bike.connect(Bike.start(canable))
        toggle(main)
        assertTrue(Bike.idleUntil { main.link == null && !main.findViewById<CompoundButton>(R.id.connectInToolbar)!!.isChecked })
        // Commands and toasts from the first connect are cleared so the checks below see only the
        // reopen.
        canable.commands.clear()
        ShadowToast.reset()
        toggle(main)
        assertTrue(Bike.idleUntil { main.link?.state == 2 })
        // The reopened adapter gets the same five setup commands, in this order, as on the first
        // connect.
        assertEquals(listOf("C", "S6", "M0", "A1", "O"), canable.commands.take(5))
        assertTrue(Bike.idleUntil { ShadowToast.getTextOfLatestToast() == "Canable connected" })
        // Reopening starts the fault read again, just as the first connect does.
        assertTrue(Bike.idleUntil { sent(canable, 0x19, 0x02, 0xFF) > 0 })
    }

    @Test
    fun withoutAdapterTheToggleSaysNoCanableFoundAndHelpsOnce() {
        val main = Bike.start(canable = null)
        toggle(main)
        assertEquals("No CANable found", ShadowToast.getTextOfLatestToast())
        assertTrue(Bike.dialogText().startsWith("CANable"))
        Bike.clickDialogButton("Close")
        toggle(main)
        // The first tap showed a toast and the help dialog; the second tap shows only a toast,
        // giving two toasts and no dialog.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(Bike.dialog())
        assertFalse(main.findViewById<CompoundButton>(R.id.connectInToolbar)!!.isChecked)
    }

    /** Plugs the adapter in without the app's permission and taps Connect: the app asks and waits. */
    private fun askPermission(canable: CanableStandIn): ActMain {
        val main = Bike.start(canable = null)
        canable.plugIn(app, permission = false)
        toggle(main)
        // Lets the permission request go out; the link then sits in state 1 with the adapter still
        // closed.
        Bike.idle(300)
        assertEquals(1, main.link?.state)
        assertFalse(canable.open)
        return main
    }

    /** What the system sends to the app's PendingIntent once the user has answered the dialog. */
    private fun answer(canable: CanableStandIn, granted: Boolean) {
        // When granting, the device is plugged in again with permission so the app can open it
        // once the broadcast arrives.
        if (granted) canable.plugIn(app, permission = true)
        // The action and package address the app's own permission receiver, and the extras carry
        // the device and the user's answer.
        app.sendBroadcast(Intent("com.example.vespadiag.GRANT_USB").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, canable.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    @Test
    fun grantedPermissionOpensTheCanable() {
        val canable = CanableStandIn()
        val main = askPermission(canable)
        answer(canable, granted = true)
        assertTrue(Bike.idleUntil { main.link?.state == 2 && canable.open })
    }

    @Test
    fun refusedPermissionSaysSoAndDropsTheLink() {
        val canable = CanableStandIn()
        val main = askPermission(canable)
        answer(canable, granted = false)
        // The waiting happens inside the message: idleUntil runs first, then the same condition is
        // evaluated again as the assertion, with the toast text and link state in the message if
        // it fails.
        assertTrue(Bike.idleUntil { ShadowToast.getTextOfLatestToast() == "No permissions" && main.link == null }.toString() +
            " " + ShadowToast.getTextOfLatestToast() + " " + main.link?.state, ShadowToast.getTextOfLatestToast() == "No permissions" && main.link == null)
        assertFalse(canable.open)
    }

    @Test
    fun adapterAttachedWhileRunningConnectsWithoutAsking() {
        val main = Bike.start(canable = null)
        val canable = CanableStandIn().plugIn(app)
        // An attach broadcast for a device that already has permission opens the link without
        // asking.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, canable.device))
        assertTrue(Bike.idleUntil { main.link?.state == 2 && canable.open })
    }

    @Test
    fun whileConnectedRatesShowKeepAliveRunsAndScreenStaysOn() {
        val canable = CanableStandIn()
        val main = Bike.connect(Bike.start(canable))
        // Matches two numbers joined by a slash, then a newline and a third number, such as 12/15
        // then 340 on the next line.
        assertTrue(Bike.idleUntil { Regex("\\d+/\\d+\n\\d+").matches(main.binding.info.text) })
        assertTrue(Bike.idleUntil { sent(canable, 0x19, 0x02, 0xFF) > 0 })
        Bike.idle(500)
        // Counts the keep-alives so far; the wait below needs at least one more within 8 seconds.
        val keepAlives = sent(canable, 0x3E, 0x00)
        assertTrue(Bike.idleUntil(8000) { sent(canable, 0x3E, 0x00) > keepAlives })
        // The screen must be kept on while connected, and the flag must be dropped once the toggle
        // disconnects.
        assertTrue(Bike.idleUntil(3000) { shadowOf(main.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) })
        toggle(main)
        assertTrue(Bike.idleUntil { !shadowOf(main.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) })
    }
}
