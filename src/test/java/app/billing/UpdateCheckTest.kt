/*
 * Points UpdateCheckObserver at a local update server for each test and restores the original
 * address afterwards. The version the server reports for vespadiag then decides what a fresh start
 * of the screen shows. A higher version ends in a dialog whose OK opens the download page, while
 * an equal version or a closed server ends the check with no dialog.
 */
package app.billing

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.UpdateServerStandIn
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val server = UpdateServerStandIn()
    private val setting = UpdateCheckObserver.updateServer

    @Before
    fun pointAtTheStandIn() {
        UpdateCheckObserver.updateServer = server.url
        // Reset so the tests can wait for this flag to drop back to false as the sign that a check
        // has ended.
        UpdateCheckObserver.updateChecking = false
    }

    @After
    fun restore() {
        UpdateCheckObserver.updateServer = setting
        server.close()
    }

    @Test
    fun aNewerVersionOffersTheDownloadPage() {
        server.versions["vespadiag"] = 2
        Bike.start(null)
        assertTrue(Bike.idleUntil { Bike.dialogText().contains("New version available for direct download") })
        Bike.clickDialogButton("OK")
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://maker.example/vespadiag/", page.dataString)
        // Exactly one request, for the version file, reached the server.
        assertEquals(listOf("/vespadiag/version.txt"), server.requests.toList())
    }

    @Test
    fun noNewerVersionOrNoServerLeavesTheAppQuiet() {
        server.versions["vespadiag"] = 1
        Bike.start(null)
        assertTrue(Bike.idleUntil { server.requests.isNotEmpty() && !UpdateCheckObserver.updateChecking })
        // Closing the server makes the second start's check fail to reach it, and that too must
        // stay silent.
        server.close()
        Bike.start(null)
        assertTrue(Bike.idleUntil { !UpdateCheckObserver.updateChecking })
        Bike.idle(300)
        assertEquals("", Bike.dialogText())
    }
}
