/*
 * Runs one ProbeWorker per worker, all sharing signal and remaining, then reads slot and value
 * pairs from signal into latestProbeValues in rounds, passing a copy to aggregator after each
 * round once every slot has a value.
 */
package app.background

import app.selection.FirstNonNull
import app.selection.ProbeValue
import app.tasks.ProbeArrayFactory
import c9.o_2
import c9.y_2
import lc.r_2
import lc.s_2
import md.b_2
import nc.j_2
import oc.g_2
import oc.h_2
import app.background.n_2
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs every probe in its own coroutine and passes the latest value of each probe to
 * [aggregator] whenever all of them have produced at least one value.
 */
class ProbeRunner(
    private val workers: Array<g_2>,
    private val owner: ProbeArrayFactory,
    private val aggregator: FirstNonNull,
    private val key: h_2,
) {
    suspend fun run(scope: r_2) {
        val n = workers.size
        if (n == 0) return

        val probeUnset = n_2.b
        // Each slot starts as probeUnset, so unsetCount can tell which slots have never received a
        // value.
        val latestProbeValues = arrayOfNulls<Any?>(n).apply { fill(probeUnset) }
        val signal = b_2.d(n, 0, 6)
        val remaining = AtomicInteger(n)
        for (index in 0 until n) {
            s_2.k(scope, null, {
                ProbeWorker.run(workers, index, remaining, signal)
            }, 3)
        }

        val drainedInGen = ByteArray(n)
        var unsetCount = n
        var generation = 1

        var next: Any? = signal.d()
        // A j_2 result counts as no value, which ends the outer loop.
        if (next is j_2) next = null
        while (next != null) {
            // Take what is already queued, at most one value per probe in each round.
            while (true) {
                val entry = next as y_2
                val slot = entry.a
                val old = latestProbeValues[slot]
                latestProbeValues[slot] = entry.b
                // Only a slot's first value lowers unsetCount, so it reaches zero once every probe
                // has reported.
                if (old === probeUnset) unsetCount--
                if (drainedInGen[slot] != generation.toByte()) {
                    drainedInGen[slot] = generation.toByte()
                    next = signal.f()
                    if (next is j_2) next = null
                    if (next == null) break
                } else break
            }
            if (unsetCount == 0) {
                val probeValues = arrayOfNulls<ProbeValue>(owner.probes.size)
                o_2.g0(0, 0, 14, latestProbeValues, probeValues)
                aggregator.invoke(key, probeValues)
            }
            generation++
            next = signal.d()
            if (next is j_2) next = null
        }
    }
}
