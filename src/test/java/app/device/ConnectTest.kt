/*
 * Checks connecting from the toolbar through a CANable. It also checks that a connection test run
 * while the link is still waiting for USB permission fails and shows a Canable not initialised
 * dialog.
 */
package app.device

import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import com.pelderex.vespadiag.R
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import standin.CanableStandIn
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Test
    fun connectsThroughTheCanableFromTheToolbar() {
        val canable = CanableStandIn()
        val main = Bike.connect(Bike.start(canable))
        // The first five commands sent to the adapter must be these, in this order.
        assertEquals(listOf("C", "S6", "M0", "A1", "O"), canable.commands.take(5))
        assertTrue(canable.open)
        assertTrue(Bike.idleUntil { ShadowToast.getTextOfLatestToast() == "Canable connected" })
    }

    @Test
    fun aConnectionTestBeforeTheLinkIsReadyFailsAsNotReadyWithoutASession() {
        val main = Bike.start(null)
        // no USB permission yet: the link waits in state 1
        CanableStandIn().plugIn(RuntimeEnvironment.getApplication(), permission = false)
        main.findViewById<CompoundButton>(R.id.connectInToolbar)!!.performClick()
        assertTrue(Bike.idleUntil(5000) { main.link?.state == 1 })
        var passed: Boolean? = null
        // Launched in the activity's lifecycle scope; passed stays null until the call returns its
        // result.
        main.lifecycleScope.launch { passed = main.runConnectionTest(false, false, 2, false) }
        // Waits up to 15 seconds for the connection test to return.
        assertTrue(Bike.idleUntil(15000) { passed != null })
        assertEquals(false, passed)
        assertTrue(Bike.dialogText(), Bike.dialogText().contains("Canable not initialised"))
    }
}
