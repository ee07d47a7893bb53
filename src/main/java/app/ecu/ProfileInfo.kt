package app.ecu

import android.os.Parcel
import android.os.Parcelable
import app.device.DeviceLink
import app.device.RejectedException

/**
 * Identity of the ECU on 0x7A0, read with UDS ReadDataByIdentifier (ISO 14229-1 identification
 * DIDs): F187 spare part number, F191 hardware number, F189 software version, F18B manufacturing
 * date (BCD YY MM DD, shown the way BinInfo shows its date) and F190 VIN. An identifier the ECU
 * rejects stays null; a timeout ends the read with its exception. Parcels through TypedCreator
 * kind 2 as (partNum, vin).
 */
class ProfileInfo(partNum: String?, vin: String?) : EcuInfo() {

    init {
        this.partNum = partNum
        this.vin = vin
    }

    /** One line naming the ECU (part number and software version), e.g. under a DTC read's date. */
    val label: String?
        get() = listOfNotNull(partNum, softVer).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }

    /** Same read as fetchAndReport. */
    suspend fun read(link: DeviceLink) {
        fetchAndReport(link)
    }

    suspend fun fetchAndReport(link: DeviceLink): ProfileInfo {
        partNum = readDid(link, 0xF187)?.let(::text)
        hardVer = readDid(link, 0xF191)?.let(::text)
        softVer = readDid(link, 0xF189)?.let(::text)
        subVer = readDid(link, 0xF18B)?.takeIf { it.size >= 3 }?.let {
            "${bcd(it[0]) + 2000}-${bcd(it[1])}-${bcd(it[2])}"
        }
        vin = readDid(link, 0xF190)?.let(::text)
        return this
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Read back by TypedCreator kind 2 in this order.
        dest.writeString(partNum)
        dest.writeString(vin)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<ProfileInfo> = TypedCreator(2) as Parcelable.Creator<ProfileInfo>

        /** `22 hi lo` -> `62 hi lo value...`; returns the value bytes, or null when rejected. */
        private suspend fun readDid(link: DeviceLink, did: Int): ByteArray? {
            val data = try {
                link.sendChecked(byteArrayOf(0x22, (did shr 8).toByte(), did.toByte()), Long.MAX_VALUE).data
            } catch (e: RejectedException) {
                return null
            }
            if (data.size < 3 || data[0] != 0x62.toByte() || data[1] != (did shr 8).toByte() || data[2] != did.toByte())
                return null
            return data.copyOfRange(3, data.size)
        }

        private fun text(bytes: ByteArray): String = String(bytes, Charsets.ISO_8859_1).trim()

        private fun bcd(b: Byte): Int = (b.toInt() shr 4 and 15) * 10 + (b.toInt() and 15)
    }
}
