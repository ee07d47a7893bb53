package app.ecu

import android.os.Parcel
import android.os.Parcelable
import app.device.DeviceLink
import app.device.IsoTimeoutException

/**
 * Vehicle information read over OBD (functional 0x7DF) with SAE J1979 mode 09: PID 00 support
 * mask, 02 VIN, 04 calibration ID (shown as the part number) and 0A ECU name (shown as the
 * hardware). Only supported PIDs are asked for; with no answer to the support query nothing is
 * filled. Parcels through TypedCreator's default kind as one int.
 */
class PartInfo : EcuInfo() {

    suspend fun fetchPartInfo(link: DeviceLink): PartInfo {
        // 49 00 m3 m2 m1 m0; the bit for PID p is 1 shl (32 - p), as for mode 01.
        val maskReply = try {
            link.sendQuery(byteArrayOf(9, 0), 3000L).data
        } catch (e: IsoTimeoutException) {
            return this
        }
        if (maskReply.size != 6 || maskReply[0] != 0x49.toByte() || maskReply[1] != 0.toByte()) return this
        var mask = 0
        for (i in 2..5) mask = (mask shl 8) or (maskReply[i].toInt() and 0xff)
        vin = readText(link, mask, 0x02, 17)
        partNum = readText(link, mask, 0x04, 16)
        hardVer = readText(link, mask, 0x0A, 20)
        return this
    }

    /** `09 pid` -> `49 pid count text...`; the first record of `size` bytes, NUL padding trimmed. */
    private suspend fun readText(link: DeviceLink, mask: Int, pid: Int, size: Int): String? {
        if (mask and (1 shl (32 - pid)) == 0) return null
        val data = link.sendQuery(byteArrayOf(9, pid.toByte()), Long.MAX_VALUE).data
        if (data.size < 3 || data[0] != 0x49.toByte() || data[1] != pid.toByte()) return null
        return String(data, 3, minOf(size, data.size - 3), Charsets.ISO_8859_1).trim { it == '\u0000' || it.isWhitespace() }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // TypedCreator's default kind reads one int and drops it.
        dest.writeInt(0)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<PartInfo> = TypedCreator(4) as Parcelable.Creator<PartInfo>
    }
}
