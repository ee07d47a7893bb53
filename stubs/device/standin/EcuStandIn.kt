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
    /** Throttle angle in 0.1 degree; while the engine runs it sweeps 0..90 degrees, one step per live-value read. */
    var throttle = 0
    /** Live values by data identifier: the value's byte length and its current raw value. */
    val liveLengths = mutableMapOf<Int, Int>()
    val liveRaw = mutableMapOf<Int, Int>()
    /** Actuator outputs by control identifier (0x50XX): 0 off, otherwise the control option that set it. */
    val outputs = mutableMapOf<Int, Int>()
    /** Every output change in order: identifier to option. */
    val outputLog = mutableListOf<Pair<Int, Int>>()
    /** Other data identifiers the app reads and writes (identity, VIN, ASR settings ...). */
    val dids = mutableMapOf<Int, ByteArray>()
    /** The ASR settings record (DID 0x10A0): ASR 1 and ASR 2, 0xAA on, 0xFF off. */
    var asr = byteArrayOf(0xAA.toByte(), 0xAA.toByte())
    /** Runs of the adaptive-values reset (routine 0x0220) and of the TPS reset (routine 0x0221). */
    var adaptiveResets = 0
    var tpsResets = 0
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
    /** Whether the engine ECU answers on 0x7A0 (false: it is silent, e.g. ignition off). */
    var ecuPresent = true
    /** Requests (by service id) to refuse with this negative response code, for error paths. */
    val refuse = mutableMapOf<Int, Int>()
    var session = 1
    var clearRoutinePolls = 0

    /** One transport for the engine's OBD answers: requests come functional (0x7DF) or physical (0x7E0), flow control on 0x7E0. */
    private val obdTp = IsoTp(0x7E8, pad = true) { obdRequest(it) }
    private val servers = mapOf(
        0x7A0 to IsoTp(0x7A8) { if (ecuPresent) ecuRequest(it) else null },
        0x7DF to obdTp,
        0x7E0 to obdTp,
        0x7E3 to IsoTp(0x7EB) { if (dashboardPresent) dashboardRequest(it) else null },
        0x7E7 to IsoTp(0x7EF) { if (probedModulesPresent) probe(it) else null },
        0x7E2 to IsoTp(0x7EA) { if (probedModulesPresent) probe(it) else null },
    )

    init {
        for (did in 0x1030..0x1082) { liveLengths[did] = if (did % 3 == 0) 1 else 2; liveRaw[did] = did and 0x7F }
        liveLengths.remove(0x1100); liveLengths.remove(0x1101)
        for (i in flash.indices) flash[i] = (i * 7 + (i shr 8)).toByte()
        for (i in eeprom.indices) eeprom[i] = (i * 13).toByte()
        writeImages()
    }

    /** An open RequestDownload (0x34): the memory written, its start offset, size, bytes received, next block counter. */
    private var download: ByteArray? = null
    private var dlOffset = 0
    private var dlSize = 0
    private var dlPos = 0
    private var dlCounter = 1
    /** Bytes the ECU takes per TransferData request (SID and counter included), as it states in its 0x34 reply. */
    var maxBlock = 4095

    private fun ascii(mem: ByteArray, pos: Int, len: Int, s: String) { for (i in 0 until len) mem[pos + i] = (s.getOrNull(i) ?: ' ').code.toByte() }

    /**
     * Lays the identity into the flash (the BIN's ident block: two AA 55 CC 33 markers at 0x30000, BCD date,
     * software at +30, part number at +44, hardware at +64; the 3G rpm limit pattern; the 16-bit sum of
     * 128 KB..512 KB stored LE at 487352) and into the EEPROM's records (id, length LE, data: 1 identity,
     * 2 key slots, 720 the 10x10 adaptive map; id 0 ends).
     */
    fun writeImages() {
        val p = 0x30000
        for (m in listOf(p, p + 4)) byteArrayOf(0xAA.toByte(), 0x55, 0xCC.toByte(), 0x33).copyInto(flash, m)
        flash[p + 10] = 0x23; flash[p + 11] = 0x04; flash[p + 12] = 0x18
        ascii(flash, p + 30, 10, softwareVersion); ascii(flash, p + 44, 12, partNumber); ascii(flash, p + 64, 15, hardwareVersion)
        val r = 0x40000
        intArrayOf(242, 0, 0, 0, 66, 0, 0, 0, 157, 11, 246, 142, 0, 0, 13, 8, 0, 0, 0, 0, 0, 0, 0x00, 0x01).forEachIndexed { i, v -> flash[r + i] = v.toByte() }
        putLe(flash, 491520 + 0x100, 9000); putLe(flash, 491520 + 0x102, 8800)
        fixFlashChecksum()
        eeprom.fill(0xFF.toByte())
        var at = record(0, 1, 54)
        ascii(eeprom, at, 12, partNumber); ascii(eeprom, at + 12, 10, softwareVersion); ascii(eeprom, at + 22, 15, hardwareVersion); ascii(eeprom, at + 37, 17, vin)
        at = record(at + 54, 2, 16)
        for (i in 0 until 16) eeprom[at + i] = (0x11 * (i % 4 + 1)).toByte()
        at = record(at + 16, 720, 200)
        for (i in 0 until 100) putLe(eeprom, at + 2 * i, (i - 50) * 5)
        record(at + 200, 0, 0)
    }

    private fun record(pos: Int, id: Int, len: Int): Int { putLe(eeprom, pos, id); putLe(eeprom, pos + 2, len); return pos + 4 }

    private fun putLe(mem: ByteArray, pos: Int, v: Int) { mem[pos] = v.toByte(); mem[pos + 1] = (v shr 8).toByte() }

    fun fixFlashChecksum() {
        var sum = 0
        for (i in 131072 until 524288) if (i != 487352 && i != 487353) sum += flash[i].toInt() and 0xFF
        putLe(flash, 487352, sum)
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
        0x1034 -> throttle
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
            0x11 -> { download = null; session = 1; byteArrayOf(0x51, if (req.size > 1) req[1] else 1) }
            0x22 -> { if (rpm > 0) throttle = (throttle + 37) % 900; readDids(req) }
            0x2E -> writeDid(req)
            0x2F -> ioControl(req)
            0x14 -> { faults.clear(); byteArrayOf(0x54) }
            0x19 -> readDtcs(req)
            0x31 -> routine(req)
            0x33, 0x32 -> faultBufferClear(req)
            0x23 -> readMemory(req)
            0x34 -> requestDownload(req)
            0x36 -> transferData(req)
            0x37 -> if (download != null && dlPos == dlSize) { download = null; byteArrayOf(0x77) } else negative(0x37, 0x24)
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
            0xF18B -> return flash.copyOfRange(0x3000A, 0x3000D) // the BCD date of the flash's ident block
            0xF190 -> return (" " + vin).toByteArray(Charsets.US_ASCII) // the record: a lead byte, then the VIN
            0x10A0 -> return asr.copyOf()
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
        if (did == 0x10A0 && value.size != 2) return negative(0x2E, 0x13)
        if (did == 0xF190) vin = String(value, 1, value.size - 1, Charsets.US_ASCII).trim() else if (did == 0x10A0) asr = value else dids[did] = value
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

    /** RoutineControl (UDS 31 01 rid): the adaptive-values (0x0220) and TPS (0x0221) resets; 31 01 alone is the KWP fault-buffer clear. */
    private fun routine(req: ByteArray): ByteArray {
        if (req.size == 2) return faultBufferClear(req)
        if (req.size < 4) return negative(0x31, 0x13)
        if (rpm > 0) return negative(0x31, 0x22)
        val head = byteArrayOf(0x71, req[1], req[2], req[3])
        val rid = (u8(req, 2) shl 8) or u8(req, 3)
        if (u8(req, 1) == 0x01 && (rid == 0x0220 || rid == 0x0221)) {
            if (rid == 0x0220) adaptiveResets++ else tpsResets++
            return head
        }
        return negative(0x31, 0x31)
    }

    /**
     * The fault-buffer clear as a KWP2000 (ISO 14230) local-identifier routine 0x01: 31 01 start ->
     * 71 01 status limit (the most result polls the tester should make), 33 01 results -> 73 01 poll
     * 00 00 state (0xAA once the buffer is cleared, on the second poll), 32 01 stop -> 72 01.
     */
    private fun faultBufferClear(req: ByteArray): ByteArray {
        val sid = u8(req, 0)
        if (req.size != 2 || u8(req, 1) != 0x01) return negative(sid, 0x12)
        if (rpm > 0) return negative(sid, 0x22)
        return when (sid) {
            0x31 -> { clearRoutinePolls = 0; byteArrayOf(0x71, 0x01, 0, 5) }
            0x33 -> { clearRoutinePolls++; val done = clearRoutinePolls >= 2; if (done) faults.clear()
                byteArrayOf(0x73, 0x01, clearRoutinePolls.toByte(), 0, 0, if (done) 0xAA.toByte() else 0) }
            else -> byteArrayOf(0x72, 0x01)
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

    /** RequestDownload, format 0x44 (4-byte address, 4-byte size): flash from 0, EEPROM from 0x800000; refused while the engine runs. */
    private fun requestDownload(req: ByteArray): ByteArray {
        if (req.size < 11 || u8(req, 2) != 0x44) return negative(0x34, 0x13)
        if (rpm > 0) return negative(0x34, 0x22)
        var addr = 0L
        for (i in 3..6) addr = (addr shl 8) or u8(req, i).toLong()
        var size = 0L
        for (i in 7..10) size = (size shl 8) or u8(req, i).toLong()
        val (mem, off) = if (addr >= 0x800000) eeprom to (addr - 0x800000).toInt() else flash to addr.toInt()
        if (off < 0 || off + size > mem.size) return negative(0x34, 0x31)
        download = mem; dlOffset = off; dlSize = size.toInt(); dlPos = 0; dlCounter = 1
        return byteArrayOf(0x74, 0x20, (maxBlock shr 8).toByte(), maxBlock.toByte())
    }

    private fun transferData(req: ByteArray): ByteArray {
        val mem = download ?: return negative(0x36, 0x24)
        if (req.size < 3 || req.size > maxBlock || dlPos + req.size - 2 > dlSize) return negative(0x36, 0x13)
        if (u8(req, 1) != dlCounter) return negative(0x36, 0x73)
        req.copyInto(mem, dlOffset + dlPos, 2, req.size)
        dlPos += req.size - 2
        dlCounter = (dlCounter + 1) and 0xFF
        return byteArrayOf(0x76, req[1])
    }

    /** OBD-II (SAE J1979) modes on the functional id 0x7DF, answered on 0x7E8. */
    fun obdRequest(req: ByteArray): ByteArray? {
        if (req.isEmpty()) return null
        return when (u8(req, 0)) {
            0x01 -> { if (rpm > 0) throttle = (throttle + 37) % 900; obdLive(req) }
            0x03 -> obdCodes(0x43, obdStored)
            0x07 -> obdCodes(0x47, obdPending)
            0x04 -> { obdStored.clear(); obdPending.clear(); faults.clear(); byteArrayOf(0x44) }
            0x09 -> vehicleInfo(req)
            else -> null
        }
    }

    /** Mode 09: 00 support mask (02, 04, 0A), 02 VIN, 04 calibration id (the part number, 16 bytes NUL padded), 0A ECU name (20). */
    private fun vehicleInfo(req: ByteArray): ByteArray? {
        if (req.size < 2) return null
        fun text(s: String, n: Int) = s.toByteArray(Charsets.US_ASCII).copyOf(n)
        return when (u8(req, 1)) {
            0x00 -> { var m = 0L; for (p in intArrayOf(0x02, 0x04, 0x0A)) m = m or (1L shl (32 - p))
                byteArrayOf(0x49, 0x00) + ByteArray(4) { (m shr (24 - 8 * it)).toByte() } }
            0x02 -> byteArrayOf(0x49, 0x02, 0x01) + text(vin, 17)
            0x04 -> byteArrayOf(0x49, 0x04, 0x01) + text(partNumber, 16)
            0x0A -> byteArrayOf(0x49, 0x0A, 0x01) + text(hardwareVersion, 20)
            else -> null
        }
    }

    private val obdPids = mapOf(0x05 to 1, 0x0B to 1, 0x0C to 2, 0x0D to 1, 0x0E to 1, 0x0F to 1, 0x11 to 1, 0x14 to 2, 0x33 to 1, 0x42 to 2)

    private fun obdPidValue(pid: Int): Int = when (pid) {
        0x0C -> rpm * 4
        0x05 -> engineTemp + 40
        0x42 -> (volts * 1000).toInt()
        0x11 -> throttle * 255 / 900
        0x14 -> 90 shl 8 or 0x80 // O2 sensor 1: 0.45 V, short term trim 0 %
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
