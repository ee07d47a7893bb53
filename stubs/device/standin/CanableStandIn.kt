// Stand-in for the hardware: a CANable USB adapter with SLCAN firmware (a USB CDC-ACM serial device)
// whose CAN bus carries the scooter's ECU (EcuStandIn). It sits on the USB wire that Robolectric's
// shadows give: it reads the bytes the app writes to the connection and answers through
// ShadowUsbDeviceConnection.writeIncomingData.
package standin

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

class CanableStandIn(val ecu: EcuStandIn = EcuStandIn(), val deviceName: String = "/dev/bus/usb/001/002") : UsbStandIn {

    /** SLCAN lines the adapter received from the app, without their CR, in order. */
    val commands: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    @Volatile var open = false
        private set
    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var generation = 0

    val device: UsbDevice = usbDevice(deviceName, 0xAD50, 0x60C4, "CANable", cdcAcmConfiguration())

    /** Plugs the adapter into this phone's USB port, with or without the app's permission. */
    fun plugIn(context: Context, permission: Boolean = true): CanableStandIn {
        UsbStandIns.plugged[deviceName] = this
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
        return this
    }

    fun unplug(context: Context) {
        UsbStandIns.plugged.remove(deviceName)
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
    }

    override fun attach(connection: UsbDeviceConnection) {
        this.connection = connection
        val out = shadowOf(connection).outgoingDataStream
        val wire = ++generation
        val outbox = Outbox(connection)
        Thread({
            val line = ByteArrayOutputStream()
            try {
                while (wire == generation) {
                    val b = out.read()
                    if (b < 0) break
                    if (b == '\r'.code) {
                        outbox.send(answer(line.toString(Charsets.US_ASCII.name())))
                        line.reset()
                    } else {
                        line.write(b)
                    }
                }
            } catch (e: java.io.IOException) {
            }
        }, "canable-standin").apply { isDaemon = true }.start()
    }

    private fun answer(line: String): String {
        commands.add(line)
        if (line.isEmpty()) return "\r"
        return when (line[0]) {
            'C' -> { open = false; "\r" }
            'O' -> { open = true; "\r" }
            'S', 'M', 'm', 'A', 'F', 'V', 'v', 'N', 'Z' -> "\r"
            't', 'T' -> {
                if (!open) return "\u0007"
                val ext = line[0] == 'T'
                val idLen = if (ext) 8 else 3
                val id = line.substring(1, 1 + idLen).toInt(16)
                val dlc = line.substring(1 + idLen, 2 + idLen).toInt()
                val data = ByteArray(dlc) { line.substring(2 + idLen + 2 * it, 4 + idLen + 2 * it).toInt(16).toByte() }
                val replies = StringBuilder(if (ext) "Z\r" else "z\r")
                for ((rid, rdata) in ecu.onFrame(id, data)) replies.append(frameLine(rid, rdata))
                replies.toString()
            }
            else -> "\u0007"
        }
    }

    private fun frameLine(id: Int, data: ByteArray): String {
        val sb = StringBuilder()
        if (id < 0x800) sb.append('t').append(String.format("%03X", id)) else sb.append('T').append(String.format("%08X", id))
        sb.append(data.size)
        for (b in data) sb.append(String.format("%02X", b.toInt() and 0xFF))
        return sb.append('\r').toString()
    }

    /** Sends text to the app; what could not go yet waits here for the next send (UsbStandIns.sendToApp). */
    private class Outbox(val connection: UsbDeviceConnection) {
        private val pending = StringBuilder()
        fun send(text: String) {
            synchronized(pending) {
                pending.append(text)
                if (System.getProperty("standin.trace") != null) System.err.println("standin -> app: " + pending.toString().replace("\r", "\\r"))
                if (UsbStandIns.sendToApp(connection, pending.toString().toByteArray(Charsets.US_ASCII))) pending.setLength(0)
            }
        }
    }

    companion object {
        fun cdcAcmConfiguration(): UsbConfiguration {
            val control = UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1)
            control.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)))
            val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            data.setEndpoints(arrayOf(
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            return UsbConfiguration(1, "CDC", 0x80, 50).apply { setInterfaces(arrayOf(control, data)) }
        }

        fun usbDevice(name: String, vendor: Int, product: Int, productName: String, configuration: UsbConfiguration): UsbDevice =
            UsbDevice.Builder(name, vendor, product, 0xEF, 2, 1, "standin", productName, "1.0",
                arrayOf(configuration), "0001", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?): String = "0001"
                })
    }
}
