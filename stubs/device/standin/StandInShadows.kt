// Stand-in for the USB host side of a device: Robolectric shadows that hand each connection the app
// opens to the device stand-in plugged in under that device's name, and that finish a bulk IN
// request with the bytes the device has sent so far (a short packet), as real USB does.
// Registered in src/test/resources/robolectric.properties.
package standin

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowUsbRequest
import org.robolectric.util.ReflectionHelpers
import java.io.PipedInputStream
import java.nio.ByteBuffer

/** A device stand-in that serves the connections the app opens to it. */
interface UsbStandIn {
    /** Called each time the app claims an interface, which lays a new wire. */
    fun attach(connection: UsbDeviceConnection)
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int = length
    /** Whether the device sends more than a read asks for (babble). */
    fun inOverrun(): Boolean = false
}

object UsbStandIns {
    val plugged = java.util.concurrent.ConcurrentHashMap<String, UsbStandIn>()
    val connections = java.util.concurrent.ConcurrentHashMap<UsbDeviceConnection, UsbStandIn>()

    /**
     * Sends bytes to the app. Until the app has queued its first read Robolectric has nowhere to put
     * them, so they wait up to 5 s, as they would in the adapter's buffer; false if they could not go.
     */
    fun sendToApp(connection: UsbDeviceConnection, bytes: ByteArray): Boolean {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            try {
                shadowOf(connection).writeIncomingData(bytes)
                return true
            } catch (e: IllegalStateException) {
                if (System.currentTimeMillis() > deadline) return false
                Thread.sleep(5)
            }
        }
    }
}

@Implements(UsbManager::class)
class StandInUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection {
        val connection = super.openDevice(device)
        UsbStandIns.plugged[device.deviceName]?.let { UsbStandIns.connections[connection] = it }
        return connection
    }
}

@Implements(UsbRequest::class)
class StandInUsbRequest : ShadowUsbRequest() {
    @Implementation
    override fun queue(buffer: ByteBuffer, length: Int): Boolean {
        val connection = ReflectionHelpers.getField<UsbDeviceConnection?>(this, "usbDeviceConnection")
        // A babbling device ends the read at once, with more than was asked (requestWait throws).
        if (connection != null && UsbStandIns.connections[connection]?.inOverrun() == true) return true
        val input = ReflectionHelpers.getField<PipedInputStream>(this, "incomingDataPipedInputStream")
        return try {
            val bytes = ByteArray(minOf(length, buffer.remaining()))
            // Waits for the first byte, then takes whatever else has arrived.
            val first = input.read()
            if (first < 0) return false
            bytes[0] = first.toByte()
            val more = minOf(input.available(), bytes.size - 1)
            val n = if (more > 0) input.read(bytes, 1, more) else 0
            buffer.put(bytes, 0, 1 + n)
            if (System.getProperty("standin.trace") != null) System.err.println("app <- usb: " + String(bytes, 0, 1 + n))
            true
        } catch (e: java.io.IOException) {
            false
        }
    }
}

@Implements(UsbDeviceConnection::class)
class StandInUsbDeviceConnection : org.robolectric.shadows.ShadowUsbDeviceConnection() {
    @org.robolectric.annotation.RealObject
    private lateinit var real: UsbDeviceConnection

    /** Robolectric lays the wire (its pipes) when an interface is claimed: the device takes it up then. */
    @Implementation
    override fun claimInterface(intf: android.hardware.usb.UsbInterface, force: Boolean): Boolean {
        val claimed = super.claimInterface(intf, force)
        UsbStandIns.connections[real]?.attach(real)
        return claimed
    }

    /** Java's pipes wake their reader only on flush (else within a second): a USB transfer lands at once. */
    @Implementation
    override fun bulkTransfer(endpoint: android.hardware.usb.UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val n = super.bulkTransfer(endpoint, buffer, offset, length, timeout)
        ReflectionHelpers.getField<java.io.PipedOutputStream?>(this, "outgoingDataPipedOutputStream")?.flush()
        return n
    }

    @Implementation
    override fun bulkTransfer(endpoint: android.hardware.usb.UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    override fun writeIncomingData(data: ByteArray) {
        super.writeIncomingData(data)
        val listener = ReflectionHelpers.getField<Any?>(this, "dataListener") ?: return
        val request = ReflectionHelpers.callInstanceMethod<UsbRequest>(listener, "getUsbRequest")
        ReflectionHelpers.getField<java.io.PipedOutputStream?>(org.robolectric.shadow.api.Shadow.extract(request), "incomingDataPipedOutputStream")?.flush()
    }

    /** A read the device overran ends as Android ends it: requestWait throws BufferOverflowException. */
    @Implementation
    override fun requestWait(): UsbRequest {
        if (UsbStandIns.connections[real]?.inOverrun() == true) throw java.nio.BufferOverflowException()
        return super.requestWait()
    }

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        UsbStandIns.connections[real]?.controlTransfer(requestType, request, value, index, buffer, length) ?: length
}
