package app.ecu

import app.common.AppActionCoroutine
import app.device.DeviceLink
import app.device.RejectedException
import app.device.WriteException
import app.util.IoUtils
import checksum.ChecksumCalculator
import com.pelderex.vespadiag.ui.ActMain
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * ECU requests and byte helpers shared by the screens.
 */
object EcuFileService {
    /**
     * Waits until the ECU at 1952 answers a tester present (`3E 00` -> `7E 00`) within timeout;
     * Long.MAX_VALUE gives the link's three tries of 3 s. Throws when it does not answer.
     */
    @JvmStatic
    suspend fun awaitIdle(link: DeviceLink, timeout: Long) {
        link.sendChecked(byteArrayOf(0x3E, 0x00), timeout)
    }

    /**
     * Reads the live value [did] (`22 did` -> `62 did value`, value big-endian in the remaining
     * bytes), e.g. 0x1030 the engine speed. Null when the reply is not for that id.
     */
    @JvmStatic
    suspend fun getEngineStatus(link: DeviceLink, did: Int): Int? {
        val data = link.sendChecked(byteArrayOf(0x22, (did shr 8).toByte(), did.toByte()), 3000L).data
        if (data.size < 4 || data[0] != 0x62.toByte() ||
            ((data[1].toInt() and 0xFF) shl 8 or (data[2].toInt() and 0xFF)) != did) return null
        var value = 0
        for (i in 3 until data.size) value = (value shl 8) or (data[i].toInt() and 0xFF)
        return value
    }

    /**
     * The first index where [pattern] matches [data] (pattern values are unsigned bytes, -1 matches
     * any byte), or -1.
     */
    @JvmStatic
    fun findPattern(data: ByteArray, pattern: IntArray): Int {
        outer@ for (start in 0..data.size - pattern.size) {
            for (i in pattern.indices) {
                val expected = pattern[i]
                if (expected != -1 && (data[start + i].toInt() and 0xFF) != expected) continue@outer
            }
            return start
        }
        return -1
    }

    /**
     * TRUE when both texts are the same apart from surrounding blanks and case (or both missing),
     * FALSE when they differ, null when only one is there.
     */
    @JvmStatic
    fun matches(a: String?, b: String?): Boolean? {
        if (a == null && b == null) return true
        if (a == null || b == null) return null
        return a.trim().equals(b.trim(), ignoreCase = true)
    }

    // ---- BIN / EEPROM transfers: plain UDS memory services (ISO 14229) on 0x7A0 ----
    // ReadMemoryByAddress 0x23, RequestDownload 0x34, TransferData 0x36, RequestTransferExit 0x37,
    // ECUReset 0x11; addressAndLengthFormatIdentifier 0x24 (4-byte address, 2-byte size) for reads and
    // 0x44 (4-byte address, 4-byte size) for downloads.

    /** Flash (BIN) addresses start at 0; the EEPROM sits in its own address range. */
    const val FLASH_BASE = 0
    const val EEPROM_BASE = 0x800000
    private const val READ_BLOCK = 1024
    private const val SLOW_BLOCK = 256
    private const val SLOW_PAUSE_MS = 20L

    /** Reads the BIN (512 KB, or 320 KB when the ECU refuses addresses from 320 KB on) into a temp file. */
    @JvmStatic
    suspend fun readFile(link: DeviceLink, act: ActMain, name: String): File? =
        IoUtils.writeTempFile("readbin", readMemory(link, act, FLASH_BASE, 524288, 327680))

    /** Reads the EEPROM (8 KB, or 4 KB when the ECU refuses addresses from 4 KB on) into a temp file. */
    @JvmStatic
    suspend fun readDump(link: DeviceLink, act: ActMain, name: String): File? =
        IoUtils.writeTempFile("readeeprom", readMemory(link, act, EEPROM_BASE, 8192, 4096))

    private suspend fun readMemory(link: DeviceLink, act: ActMain, base: Int, size: Int, shortSize: Int): ByteArray {
        val out = ByteArrayOutputStream(size)
        var pos = 0
        while (pos < size) {
            val len = minOf(READ_BLOCK, size - pos)
            val addr = base + pos
            val request = byteArrayOf(0x23, 0x24, (addr shr 24).toByte(), (addr shr 16).toByte(), (addr shr 8).toByte(),
                addr.toByte(), (len shr 8).toByte(), len.toByte())
            val data = try {
                link.sendChecked(request, Long.MAX_VALUE).data
            } catch (e: RejectedException) {
                // the smaller size ends where the ECU stops serving addresses
                if (pos == shortSize) break
                throw e
            }
            if (data.size != len + 1 || data[0] != 0x63.toByte()) throw Exception("Bad read reply at $pos")
            out.write(data, 1, len)
            pos += len
            act.showProgressMessage("Reading ${pos * 100L / size}%", false, null)
        }
        return out.toByteArray()
    }

    /**
     * Writes a BIN (320 or 512 KB) from [input] to the flash; the checksum of a 512 KB BIN is
     * corrected first. [slow] sends small blocks with a pause after each one.
     */
    @JvmStatic
    suspend fun writeStream(input: InputStream?, link: DeviceLink, act: ActMain, slow: Boolean) {
        val bytes = withContext(Dispatchers.IO) { IoUtils.readAllBytes(input) }
        if (bytes.size != 327680 && bytes.size != 524288) throw WriteException("Bad file size  ${bytes.size / 1024}KB")
        ChecksumCalculator(bytes).compute()
        download(link, act, FLASH_BASE, bytes, slow)
    }

    /** Writes an 8 KB EEPROM image from [input], in small blocks. */
    @JvmStatic
    suspend fun writeStreamFallback(input: InputStream?, link: DeviceLink, act: ActMain) {
        val holder = Ref.ObjectRef<Any?>()
        withContext(Dispatchers.IO, AppActionCoroutine(holder, input, null, 10) as suspend CoroutineScope.() -> Any?)
        download(link, act, EEPROM_BASE, holder.element as ByteArray, true)
    }

    private suspend fun download(link: DeviceLink, act: ActMain, base: Int, bytes: ByteArray, slow: Boolean) {
        val size = bytes.size
        val request = byteArrayOf(0x34, 0x00, 0x44, (base shr 24).toByte(), (base shr 16).toByte(), (base shr 8).toByte(),
            base.toByte(), (size shr 24).toByte(), (size shr 16).toByte(), (size shr 8).toByte(), size.toByte())
        // A refusal here leaves the ECU as it was.
        val reply = try {
            link.sendChecked(request, Long.MAX_VALUE).data
        } catch (e: RejectedException) {
            throw WriteException("Write refused: ${e.message}")
        }
        if (reply.size < 2 || reply[0] != 0x74.toByte()) throw WriteException("Bad download reply")
        // maxNumberOfBlockLength counts the whole TransferData request (SID and counter included)
        val lengthBytes = (reply[1].toInt() shr 4) and 15
        var maxBlock = 0
        for (i in 0 until lengthBytes) maxBlock = (maxBlock shl 8) or (reply.getOrElse(2 + i) { 0 }.toInt() and 0xff)
        val block = minOf(maxBlock - 2, if (slow) SLOW_BLOCK else 4093).coerceAtLeast(1)
        var counter = 1
        var pos = 0
        while (pos < size) {
            val len = minOf(block, size - pos)
            val data = link.sendChecked(byteArrayOf(0x36, counter.toByte()) + bytes.copyOfRange(pos, pos + len), Long.MAX_VALUE).data
            if (data.size < 2 || data[0] != 0x76.toByte() || data[1] != counter.toByte()) throw Exception("Bad transfer reply at $pos")
            pos += len
            counter = (counter + 1) and 0xff
            act.showProgressMessage("Writing ${pos * 100L / size}%", false, null)
            if (slow) delay(SLOW_PAUSE_MS)
        }
        val exit = link.sendChecked(byteArrayOf(0x37), Long.MAX_VALUE).data
        if (exit.isEmpty() || exit[0] != 0x77.toByte()) throw Exception("Bad transfer exit reply")
    }

    /** Recover: ends a download a failed write left open (the ECU may refuse when none is), then resets the ECU. */
    @JvmStatic
    suspend fun recover(link: DeviceLink) {
        try {
            link.sendChecked(byteArrayOf(0x37), Long.MAX_VALUE)
        } catch (e: RejectedException) {
            // no download was open
        }
        link.sendChecked(byteArrayOf(0x11, 0x01), Long.MAX_VALUE)
        // the reset ends the ECU's session; the next request opens a new one
        link.disconnect()
    }
}
