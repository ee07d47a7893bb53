// Stand-in for the hardware: a candleLight USB-CAN adapter (gs_usb firmware: one vendor-specific
// interface with a bulk IN and a bulk OUT endpoint) whose CAN bus carries the scooter's ECU
// (EcuStandIn). It answers the gs_usb vendor control requests (host format, bit-timing constants,
// bit timing, mode), reads the host frames the app writes to the bulk OUT endpoint, echoes each
// one it puts on the bus and sends the ECU's replies as received host frames (echo id 0xFFFFFFFF).
package standin

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CandlelightStandIn(val ecu: EcuStandIn = EcuStandIn(), val deviceName: String = "/dev/bus/usb/001/003") : UsbStandIn {
    /** The CAN clock and the bxCAN limits the firmware reports (BT_CONST). */
    val clock = 48_000_000
    @Volatile var hostFormat = 0
    /** The bus rate the last BITTIMING request gives; the ECU only hears frames at its own 500 kbit/s. */
    @Volatile var bitrate = 0
    @Volatile var modeFlags = 0
    /** Channel 0 started (MODE start) and not reset since. */
    @Volatile var open = false
        private set
    /** When set, the device sends more than a read asks for: Android's requestWait then throws. */
    @Volatile var babbling = false
    @Volatile private var generation = 0

    val device: UsbDevice = CanableStandIn.usbDevice(deviceName, 0x1D50, 0x606F, "candleLight USB to CAN adapter", gsUsbConfiguration())

    fun plugIn(context: Context, permission: Boolean = true): CandlelightStandIn {
        UsbStandIns.plugged[deviceName] = this
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
        return this
    }

    override fun inOverrun(): Boolean = babbling

    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        val words = ByteBuffer.wrap(buffer ?: ByteArray(0), 0, length).order(ByteOrder.LITTLE_ENDIAN)
        when {
            requestType == 0x41 && request == 0 && length >= 4 -> hostFormat = words.int
            requestType == 0x41 && request == 1 && length >= 20 -> {
                val (prop, phase1, phase2, _, brp) = IntArray(5) { words.int }
                bitrate = clock / (brp * (1 + prop + phase1 + phase2))
            }
            requestType == 0x41 && request == 2 && length >= 8 -> { open = words.int == 1; modeFlags = words.int }
            requestType == 0xC1 && request == 4 && length >= 40 ->
                intArrayOf(0x1F, clock, 1, 16, 1, 8, 4, 1, 1024, 1).forEach { words.putInt(it) }
            else -> return -1 // the device stalls a request it does not know
        }
        return length
    }

    override fun attach(connection: UsbDeviceConnection) {
        val out = shadowOf(connection).outgoingDataStream
        val wire = ++generation
        Thread({
            val frame = ByteArray(20)
            try {
                while (wire == generation) {
                    var n = 0
                    while (n < 20) { val r = out.read(frame, n, 20 - n); if (r < 0) return@Thread; n += r }
                    if (open && bitrate == 500_000) UsbStandIns.sendToApp(connection, onBus(frame))
                }
            } catch (e: java.io.IOException) {
            }
        }, "candlelight-standin").apply { isDaemon = true }.start()
    }

    /** Puts a host frame on the bus: its echo, then the ECU's replies as received frames. */
    private fun onBus(frame: ByteArray): ByteArray {
        val f = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
        val id = f.getInt(4) and 0x1FFFFFFF
        val data = frame.copyOfRange(12, 12 + minOf(frame[8].toInt() and 0xFF, 8))
        if (System.getProperty("standin.trace") != null) System.err.println("candlelight <- app: %X ".format(id) + data.joinToString(" ") { "%02X".format(it) })
        val replies = java.io.ByteArrayOutputStream()
        replies.write(hostFrame(f.getInt(0), f.getInt(4), data))
        for ((rid, rdata) in ecu.onFrame(id, data)) replies.write(hostFrame(-1, if (rid >= 0x800) rid or Int.MIN_VALUE else rid, rdata))
        return replies.toByteArray()
    }

    /** 20 bytes, or 24 with the timestamp the HW_TIMESTAMP mode flag (0x10) asks for. */
    private fun hostFrame(echo: Int, canId: Int, data: ByteArray): ByteArray {
        val b = ByteBuffer.allocate(if (modeFlags and 0x10 != 0) 24 else 20).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(echo).putInt(canId).put(data.size.toByte()).put(0).put(0).put(0).put(data.copyOf(8))
        if (b.hasRemaining()) b.putInt((System.nanoTime() / 1000).toInt())
        return b.array()
    }

    companion object {
        fun gsUsbConfiguration(): UsbConfiguration {
            val gs = UsbInterface(0, 0, "gs_usb interface", UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0xFF)
            gs.setEndpoints(arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            return UsbConfiguration(1, "gs_usb", 0x80, 50).apply { setInterfaces(arrayOf(gs)) }
        }
    }
}
