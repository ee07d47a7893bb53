/*
 * Reads stored and active OBD trouble codes over the activity's device link, merges them, records
 * them and shows them on the DtcFragment. The readiness check runs first. Polling is then paused,
 * the VIN is fetched, query 3 runs and then query 7, and the result is recorded before it is
 * shown. The finally block always resumes polling and calls onDone, whether or not the read
 * succeeded.
 */
package app.ecu

import app.prefs.AppState
import callbacks.DtcDecoder
import com.pelderex.vespadiag.miu.DTC
import com.pelderex.vespadiag.ui.ActMain

internal suspend fun DtcFragment.readObdDtcs(reload: Boolean, onDone: (() -> Unit)?) {
    // Tracks whether the busy message was shown, so finally only clears a blocker it opened.
    var progress = false
    try {
        // Without reload, the activity must report ready (a null result). With reload, a
        // connection test must pass instead.
        if (if (!reload) (requireActivity() as ActMain).checkCanableReady(true) == null
            else    (requireActivity() as ActMain).runConnectionTest(false, false, 1, false))
        {
            dtcSource?.let { link ->
                progress = true
                showBusy("Reading", true, null)
                val startTime = System.currentTimeMillis()

                // get DTCs
                (requireActivity() as ActMain).setPolling(false)
                val part = PartInfo()
                part.fetchPartInfo(link)
                val vin = part.vin
                val decoder = DtcDecoder(8)
                val dtcs = ArrayList<DTC>()

                // A failure in this first query goes to the outer catch, so no codes are recorded.
                val stored = decoder.invoke(link.sendQuery(byteArrayOf(3), Long.MAX_VALUE).data) as ArrayList<DTC>
                try {
                    val active = decoder.invoke(link.sendQuery(byteArrayOf(7), Long.MAX_VALUE).data) as ArrayList<DTC>
                    for (dtc in active) {
                        dtc.active = true
                        dtcs.add(dtc)
                    }
                    // Stored codes already in the list are skipped by DTC equality. Example:
                    // active [A], stored [A, B] gives [A, B].
                    for (dtc in stored.filter { !dtcs.contains(it) }) {
                        dtc.active = true
                        dtcs.add(dtc)
                    }
                } catch (t: Throwable) {
                    // second query failed: fall back to the first result only
                    for (dtc in stored) {
                        dtc.active = true
                        dtcs.add(dtc)
                    }
                }

                AppState.record(dtcs, startTime, vin, true)
                showDtcs(dtcs, startTime, vin, false, true)
                // A forced reload also refreshes the DTCs through the activity.
                if (reload) refreshDtcs()
            }

        }
    } catch (t: Throwable) {
        // Errors are reported only on reload and are otherwise dropped silently.
        if (reload) reportError(t)
    } finally {
        if (progress) showBusy(null, true, null)
        (requireActivity() as ActMain).setPolling(true)
        onDone?.invoke()
    }
}
