package app.ecu

import android.widget.TextView
import app.prefs.AppState
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.math.roundToInt

/**
 * Variant picks the loop: 0 refreshes the view every second, 1 runs once and connects quietly if
 * the disclaimer was accepted, 2 checks every 333 ms, and any other value rewrites the info text every 200
 * ms.
 */
class MainPollTask(private val main: ActMain, completion: Continuation<Unit>?, private val variant:Int) :
    suspend (CoroutineScope) -> Unit {
    // Launched as a block (launch(block = MainPollTask(this, null, 0))); completion is always
    // null there and the launching scope is not used.
    override suspend fun invoke(scope: CoroutineScope) = invoke()

    suspend operator fun invoke() {
        if(variant==0) {
            while (true) {
                delay(1000)
                main.updateMenuState()
            }
        } else if (variant==1) {
            delay(100)
            if (AppState.shownDisclaimer) main.connect(false)
        } else if (variant==2) {
            delay(333)

            while (true) {
                if (main.active && !main.isConnecting) {
                    main.link?.apply {
                        // Only refreshes at least 3000 ms after the device's lastTime. For
                        // example, lastTime 10000 and now 12500 skips this pass.
                        if (main.resumed && System.currentTimeMillis() - lastTime > 3000) {
                            if (main.isLinkOpen) {
                                // This loop suspends until the refresh on the Default dispatcher finishes, so
                                // refreshes never overlap.
                                withContext(Dispatchers.Default) { refreshDtcsSession(main, this@apply) }
                            }
                        }
                    }
                }
                // The pause also runs on passes that skip the refresh, so checks stay 333 ms
                // apart.
                delay(333)
            }
        } else {
            delay(200)
            while (true) {
                if (main.resumed && main.isLinkOpen) {
                    val device = main.link
                    if (device != null) {
                        val owner = device.owner

                        val txStats = owner.txStats
                        val rxStats = owner.rxStats
                        val errorStats = owner.errorStats
                        txStats.trim()
                        rxStats.trim()
                        errorStats.trim()
                        val txRate = txStats.rate()
                        val rxRate = rxStats.rate()
                        val errorRate = errorStats.rate()
                        val info: TextView = main.binding.info

                        // each value is 1000 / rate, at least 1; 0 when the rate is zero or out of range
                        info.text = if (txRate != 0.0 || rxRate != 0.0 || errorRate != 0.0) {
                            // Rate 4.0 shows 250. Rate 2500 gives 0.4, which rounds to 0 and is
                            // raised to 1. The error cutoff is 1000, not 10000.
                            StringBuilder(8)
                                .append(if (txRate == 0.0 || txRate >= 10000) {
                                    0
                                } else {
                                    (1000 / txRate).roundToInt().coerceAtLeast(1)
                                })
                                .append("/")
                                .append(if (rxRate == 0.0 || rxRate >= 10000) {
                                    0
                                } else {
                                    (1000 / rxRate).roundToInt().coerceAtLeast(1)
                                })
                                .append("\n")
                                .append(if (errorRate == 0.0 || errorRate >= 1000) {
                                    0
                                } else {
                                    (1000 / errorRate).roundToInt().coerceAtLeast(1)
                                }).toString()
                        } else {
                            ""
                        }
                    }
                } else {
                    main.binding.info.text = ""
                }
                delay(200)
            }
        }
    }
}
