// Stand-in for the scooter's ECU (and the dashboard and the modules the app probes) on the CAN bus
// behind the CANable stand-in. It answers the diagnostic requests the app sends, ISO-TP framed on the
// diagnostic ids and as bare frames on 0x7F0, from its own state: fault memory, live values,
// actuator outputs, identity, flash and EEPROM bytes. Replies are computed from that state and the
// request.
package standin

class EcuStandIn {
    /** A stored fault: three DTC bytes (ISO 14229 / SAE J2012 form) and its status byte (bit 0 = active). */
    class Fault(val high: Int, val low: Int, val sub: Int, var status: Int)

    val faults = mutableListOf(Fault(0x03, 0x01, 0x00, 0x09), Fault(0x01, 0x15, 0x12, 0x08), Fault(0x45, 0x10, 0x00, 0x09))
    /** OBD fault codes (2-byte SAE J2012) for modes 03 (stored) and 07 (pending). */
    val obdStored = mutableListOf(0x0301, 0x0115)
    val obdPending = mutableListOf(0x0420)
    var rpm = 0
    var volts = 12.6
    var engineTemp = 85
    /** Live values by data identifier: the value's byte length and its current raw value. */
    val liveLengths = mutableMapOf<Int, Int>()
    val liveRaw = mutableMapOf<Int, Int>()
    /** Actuator outputs by control identifier (0x50XX): 0 off, otherwise the control option that set it. */
    val outputs = mutableMapOf<Int, Int>()
    /** Every output change in order: identifier to option. */
    val outputLog = mutableListOf<Pair<Int, Int>>()
    /** Other data identifiers the app reads and writes (identity, VIN, ASR settings ...). */
    val dids = mutableMapOf<Int, ByteArray>()
    var partNumber = "CM295301"
    var softwareVersion = "SW1.2.3"
    var hardwareVersion = "HW MIU3G"
    var vin = "ZAPM8170000012345"
    val flash = ByteArray(512 * 1024)
    val eeprom = ByteArray(8192)
    /** Requests received, by request id, whole (after ISO-TP reassembly). */
    val requests = java.util.Collections.synchronizedList(mutableListOf<Pair<Int, ByteArray>>())
    /** Which modules answer: the dashboard, and the two the companion-app check probes. */
    var dashboardPresent = true
    var probedModulesPresent = true
    /** Requests (by service id) to refuse with this negative response code, for error paths. */
    val refuse = mutableMapOf<Int, Int>()
    var session = 1
    var clearRoutinePolls = 0

    private val servers = mapOf(
        0x7A0 to IsoTp(0x7A8) { ecuRequest(it) },
        0x7DF to IsoTp(0x7E8, pad = true) { obdRequest(it) },
        0x7E0 to IsoTp(0x7E8, pad = true) { obdRequest(it) },
        0x7E3 to IsoTp(0x7EB) { if (dashboardPresent) dashboardRequest(it) else null },
        0x7E7 to IsoTp(0x7EF) { if (probedModulesPresent) probe(it) else null },
        0x7E2 to IsoTp(0x7EA) { if (probedModulesPresent) probe(it) else null },
    )

    init {
        for (did in 0x1030..0x1082) { liveLengths[did] = if (did % 3 == 0) 1 else 2; liveRaw[did] = did and 0x7F }
        liveLengths.remove(0x1100); liveLengths.remove(0x1101)
        for (i in flash.indices) flash[i] = (i * 7 + (i shr 8)).toByte()
        for (i in eeprom.indices) eeprom[i] = (i * 13).toByte()
    }

    /** Takes one CAN frame from the bus; returns the frames the modules send in answer. */
    @Synchronized
    fun onFrame(id: Int, data: ByteArray): List<Pair<Int, ByteArray>> {
        if (id == 0x7F0) {
            requests.add(id to data)
            return ecuRequest(data)?.let { listOf(0x7F1 to it) } ?: emptyList()
        }
        val server = servers[id] ?: return emptyList()
        return server.onFrame(id, data, requests)
    }

    fun liveValue(did: Int): Int = when (did) {
        0x1030 -> rpm
        0x103C -> (volts * 10).toInt()
        0x1033 -> engineTemp + 40
        else -> liveRaw[did] ?: 0
    }

    private fun negative(sid: Int, nrc: Int) = byteArrayOf(0x7F, sid.toByte(), nrc.toByte())

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF

    /** UDS (ISO 14229) services of the engine ECU on 0x7A0 -> 0x7A8. */
    fun ecuRequest(req: ByteArray): ByteArray? {
        if (req.isEmpty()) return null
        val sid = u8(req, 0)
        refuse[sid]?.let { return negative(sid, it) }
        return when (sid) {
            0x10 -> { session = if (req.size > 1) u8(req, 1) else 1; byteArrayOf(0x50, session.toByte(), 0, 0x32, 0x01, 0xF4.toByte()) }
            0x3E -> byteArrayOf(0x7E, 0)
            0x11 -> byteArrayOf(0x51, if (req.size > 1) req[1] else 1)
            0x22 -> readDids(req)
            0x2E -> writeDid(req)
            0x2F -> ioControl(req)
            0x14 -> { faults.clear(); byteArrayOf(0x54) }
            0x19 -> readDtcs(req)
            0x31 -> routine(req)
            0x23 -> readMemory(req)
            else -> negative(sid, 0x11)
        }
    }

    private fun readDids(req: ByteArray): ByteArray {
        if (req.size < 3 || req.size % 2 == 0) return negative(0x22, 0x13)
        val out = java.io.ByteArrayOutputStream()
        out.write(0x62)
        var i = 1
        while (i + 1 < req.size) {
            val did = (u8(req, i) shl 8) or u8(req, i + 1)
            val value = didValue(did) ?: return negative(0x22, 0x31)
            out.write(did shr 8); out.write(did and 0xFF); out.write(value)
            i += 2
        }
        return out.toByteArray()
    }

    private fun didValue(did: Int): ByteArray? {
        dids[did]?.let { return it }
        when (did) {
            0xF190 -> return vin.toByteArray(Charsets.US_ASCII)
            0xF187 -> return partNumber.toByteArray(Charsets.US_ASCII)
            0xF189 -> return softwareVersion.toByteArray(Charsets.US_ASCII)
            0xF191 -> return hardwareVersion.toByteArray(Charsets.US_ASCII)
        }
        val len = liveLengths[did] ?: return null
        val v = liveValue(did)
        return if (len == 1) byteArrayOf(v.toByte()) else byteArrayOf((v shr 8).toByte(), v.toByte())
    }

    private fun writeDid(req: ByteArray): ByteArray {
        if (req.size < 4) return negative(0x2E, 0x13)
        val did = (u8(req, 1) shl 8) or u8(req, 2)
        val value = req.copyOfRange(3, req.size)
        if (did == 0xF190) vin = String(value, Charsets.US_ASCII) else dids[did] = value
        return byteArrayOf(0x6E, req[1], req[2])
    }

    private fun ioControl(req: ByteArray): ByteArray {
        if (req.size < 4) return negative(0x2F, 0x13)
        val did = (u8(req, 1) shl 8) or u8(req, 2)
        val option = u8(req, 3)
        outputs[did] = option
        outputLog.add(did to option)
        return byteArrayOf(0x6F, req[1], req[2], req[3])
    }

    private fun readDtcs(req: ByteArray): ByteArray {
        if (req.size < 3 || u8(req, 1) != 0x02) return negative(0x19, 0x12)
        val mask = u8(req, 2)
        val out = java.io.ByteArrayOutputStream()
        out.write(0x59); out.write(0x02); out.write(0x09)
        for (f in faults) if (f.status and mask != 0) { out.write(f.high); out.write(f.low); out.write(f.sub); out.write(f.status) }
        return out.toByteArray()
    }

    /** RoutineControl: start (01), stop (02) and results (03) of the fault-buffer clear. */
    private fun routine(req: ByteArray): ByteArray {
        if (req.size < 4) return negative(0x31, 0x13)
        if (rpm > 0) return negative(0x31, 0x22)
        val head = byteArrayOf(0x71, req[1], req[2], req[3])
        return when (u8(req, 1)) {
            0x01 -> { clearRoutinePolls = 0; head + byteArrayOf(5) }
            0x03 -> { clearRoutinePolls++; if (clearRoutinePolls >= 2) { faults.clear(); head + byteArrayOf(0, 0xAA.toByte()) } else head + byteArrayOf(0) }
            0x02 -> head
            else -> negative(0x31, 0x12)
        }
    }

    /** ReadMemoryByAddress with address-and-length format 0x24 (4-byte address, 2-byte size). */
    private fun readMemory(req: ByteArray): ByteArray {
        if (req.size < 8) return negative(0x23, 0x13)
        var addr = 0L
        for (i in 2..5) addr = (addr shl 8) or u8(req, i).toLong()
        val size = (u8(req, 6) shl 8) or u8(req, 7)
        val (mem, off) = if (addr >= 0x800000) eeprom to (addr - 0x800000).toInt() else flash to addr.toInt()
        if (off < 0 || off + size > mem.size) return negative(0x23, 0x31)
        return byteArrayOf(0x63) + mem.copyOfRange(off, off + size)
    }

    /** OBD-II (SAE J1979) modes on the functional id 0x7DF, answered on 0x7E8. */
    fun obdRequest(req: ByteArray): ByteArray? {
        if (req.isEmpty()) return null
        return when (u8(req, 0)) {
            0x01 -> obdLive(req)
            0x03 -> obdCodes(0x43, obdStored)
            0x07 -> obdCodes(0x47, obdPending)
            0x04 -> { obdStored.clear(); obdPending.clear(); faults.clear(); byteArrayOf(0x44) }
            0x09 -> if (req.size > 1 && u8(req, 1) == 0x02) byteArrayOf(0x49, 0x02, 0x01) + vin.toByteArray(Charsets.US_ASCII) else null
            else -> null
        }
    }

    private val obdPids = mapOf(0x05 to 1, 0x0B to 1, 0x0C to 2, 0x0D to 1, 0x0E to 1, 0x0F to 1, 0x11 to 1, 0x33 to 1, 0x42 to 2)

    private fun obdPidValue(pid: Int): Int = when (pid) {
        0x0C -> rpm * 4
        0x05 -> engineTemp + 40
        0x42 -> (volts * 1000).toInt()
        else -> pid * 3
    }

    private fun obdLive(req: ByteArray): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        out.write(0x41)
        for (i in 1 until req.size) {
            val pid = u8(req, i)
            if (pid % 0x20 == 0) {
                var mask = 0L
                for (p in obdPids.keys) if (p > pid && p <= pid + 0x20) mask = mask or (1L shl (32 - (p - pid)))
                if (obdPids.keys.any { it > pid + 0x20 }) mask = mask or 1L
                out.write(pid); for (s in 24 downTo 0 step 8) out.write((mask shr s).toInt() and 0xFF)
            } else {
                val len = obdPids[pid] ?: continue
                val v = obdPidValue(pid)
                out.write(pid)
                if (len == 2) out.write(v shr 8 and 0xFF)
                out.write(v and 0xFF)
            }
        }
        return if (out.size() > 1) out.toByteArray() else null
    }

    private fun obdCodes(head: Int, codes: List<Int>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write(head); out.write(codes.size)
        for (c in codes) { out.write(c shr 8); out.write(c and 0xFF) }
        return out.toByteArray()
    }

    /** The dashboard (0x7E3 -> 0x7EB): KWP2000 (ISO 14230) session, version data and fault memory. */
    val dashboardVersion = mutableMapOf(0x91 to "TFT", 0x92 to "V2.05", 0x93 to "HW03", 0x94 to "2023-04")
    val dashboardFaults = mutableListOf(0x012345, 0x054321)

    fun dashboardRequest(req: ByteArray): ByteArray? {
        if (req.isEmpty()) return null
        val sid = u8(req, 0)
        refuse[sid]?.let { return negative(sid, it) }
        return when (sid) {
            0x10 -> byteArrayOf(0x50, if (req.size > 1) req[1] else 1)
            0x3E -> byteArrayOf(0x7E, 0)
            0x21 -> { val id = u8(req, 1); dashboardVersion[id]?.let { byteArrayOf(0x61, req[1]) + it.toByteArray(Charsets.US_ASCII) } ?: negative(0x21, 0x31) }
            0x18 -> { val out = java.io.ByteArrayOutputStream(); out.write(0x58); out.write(dashboardFaults.size)
                for (c in dashboardFaults) { out.write(c shr 16); out.write(c shr 8 and 0xFF); out.write(c and 0xFF) }; out.toByteArray() }
            0x14 -> { dashboardFaults.clear(); byteArrayOf(0x54, 0xFF.toByte(), 0) }
            else -> negative(sid, 0x11)
        }
    }

    private fun probe(req: ByteArray): ByteArray? = if (req.isNotEmpty() && u8(req, 0) == 0x3E) byteArrayOf(0x7E, 0) else null

    /** ISO 15765-2 transport for one request id: reassembles requests and segments answers. */
    private class IsoTp(val replyId: Int, val pad: Boolean = false, val handler: (ByteArray) -> ByteArray?) {
        private var rx: java.io.ByteArrayOutputStream? = null
        private var rxTotal = 0
        private var tx: ByteArray? = null
        private var txPos = 0
        private var txSeq = 1

        fun onFrame(id: Int, f: ByteArray, log: MutableList<Pair<Int, ByteArray>>): List<Pair<Int, ByteArray>> {
            if (f.isEmpty()) return emptyList()
            val pci = f[0].toInt() and 0xFF
            return when (pci shr 4) {
                0 -> { val len = pci and 0x0F; if (len == 0 || len > f.size - 1) emptyList() else answer(id, f.copyOfRange(1, 1 + len), log) }
                1 -> {
                    rxTotal = ((pci and 0x0F) shl 8) or (f[1].toInt() and 0xFF)
                    rx = java.io.ByteArrayOutputStream().apply { write(f, 2, f.size - 2) }
                    listOf(replyId to frame(byteArrayOf(0x30, 0, 0)))
                }
                2 -> {
                    val buf = rx ?: return emptyList()
                    buf.write(f, 1, f.size - 1)
                    if (buf.size() >= rxTotal) { rx = null; answer(id, buf.toByteArray().copyOf(rxTotal), log) } else emptyList()
                }
                3 -> consecutive()
                else -> emptyList()
            }
        }

        private fun answer(id: Int, request: ByteArray, log: MutableList<Pair<Int, ByteArray>>): List<Pair<Int, ByteArray>> {
            log.add(id to request)
            val reply = handler(request) ?: return emptyList()
            if (reply.size <= 7) return listOf(replyId to frame(byteArrayOf(reply.size.toByte()) + reply))
            tx = reply; txPos = 6; txSeq = 1
            return listOf(replyId to byteArrayOf((0x10 or (reply.size shr 8)).toByte(), reply.size.toByte()) + reply.copyOfRange(0, 6))
        }

        private fun consecutive(): List<Pair<Int, ByteArray>> {
            val data = tx ?: return emptyList()
            val out = ArrayList<Pair<Int, ByteArray>>()
            while (txPos < data.size) {
                val end = minOf(txPos + 7, data.size)
                out.add(replyId to frame(byteArrayOf((0x20 or (txSeq and 0x0F)).toByte()) + data.copyOfRange(txPos, end)))
                txPos = end; txSeq++
            }
            tx = null
            return out
        }

        private fun frame(b: ByteArray): ByteArray = if (pad && b.size < 8) b + ByteArray(8 - b.size) else b
    }
}
