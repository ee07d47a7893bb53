package callbacks

import com.pelderex.vespadiag.miu.DTC

/**
 * Decodes an OBD (SAE J1979 over CAN) mode 03 / 07 reply, `43|47 count (A B)*`, into DTCs: the top
 * two bits of A pick the letter (DTC.CATEGORY_LETTERS), then four hex digits. 00 00 fill entries
 * are skipped. Only kind 8 (this reply) is used.
 */
class DtcDecoder(val kind: Int) : (ByteArray) -> Any {
    override fun invoke(data: ByteArray): Any {
        val list = ArrayList<DTC>()
        var i = 2
        while (i + 1 < data.size) {
            val a = data[i].toInt() and 0xff
            val b = data[i + 1].toInt() and 0xff
            i += 2
            if (a == 0 && b == 0) continue
            val code = DTC.CATEGORY_LETTERS[a shr 6].toString() +
                    Integer.toHexString(a shr 4 and 3) + Integer.toHexString(a and 15) +
                    Integer.toHexString(b shr 4) + Integer.toHexString(b and 15)
            list.add(DTC(code.uppercase(), null, true))
        }
        return list
    }
}
