package app.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.CanableStandIn
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Test
    fun connectsThroughTheCanableFromTheToolbar() {
        val canable = CanableStandIn()
        val main = Bike.connect(Bike.start(canable))
        assertEquals(listOf("C", "S6", "M0", "A1", "O"), canable.commands.take(5))
        assertTrue(canable.open)
        assertTrue(Bike.idleUntil { ShadowToast.getTextOfLatestToast() == "Canable connected" })
    }
}
