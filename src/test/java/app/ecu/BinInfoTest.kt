/*
 * Builds a 512 KB flash dump in memory and checks that BinInfo reads its identity fields and
 * checksum. It also checks that a file of the wrong size is refused with a message that gives its
 * size in KB.
 */
package app.ecu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BinInfoTest {
    /** A 512 KB dump with the ident block at 0x30000 and a correct checksum word at 487352. */
    private fun image(): ByteArray {
        // 524288 bytes of varied filler, so the checksum depends on real content.
        val b = ByteArray(524288) { (it * 31 + (it shr 9)).toByte() }
        val pos = 0x30000
        val marker = byteArrayOf(0xAA.toByte(), 0x55, 0xCC.toByte(), 0x33)
        // The same four-byte marker, written twice in a row at 0x30000.
        for (p in listOf(pos, pos + 4)) for (i in 0..3) b[p + i] = marker[i]
        // Read back as 2021-7-15: each byte's hex digits are taken as decimal, so 0x07 gives 7,
        // 0x15 gives 15 and 0x21 gives the year 2021.
        b[pos + 10] = 0x21; b[pos + 11] = 0x07; b[pos + 12] = 0x15
        // Writes s at the given offset past the ident block, padded with spaces to len bytes.
        fun put(off: Int, len: Int, s: String) { for (i in 0 until len) b[pos + off + i] = (s.getOrNull(i) ?: ' ').code.toByte() }
        put(30, 10, "SW0410")
        put(44, 12, "CM295301")
        put(64, 15, "MIU3G EURO4")
        var sum = 0
        // Sums bytes 131072 up to the end as unsigned values, leaving out the two checksum bytes
        // themselves.
        for (i in 131072 until 524288) if (i != 487352 && i != 487353) sum += b[i].toInt() and 0xFF
        // Stores the low 16 bits of the sum, low byte first.
        b[487352] = sum.toByte(); b[487353] = (sum shr 8).toByte()
        return b
    }

    @Test
    fun readsIdentityAndChecksumOfADump() {
        val bytes = image()
        val info = BinInfo().apply { parse(bytes) }
        assertEquals("CM295301", info.partNum)
        assertEquals("SW0410", info.softVer)
        assertEquals("MIU3G EURO4", info.hardVer)
        assertEquals("2021-7-15", info.subVer)
        assertTrue(info.codeChksumValid!!)

        // One byte inside the summed range changes, so the stored word no longer matches.
        bytes[200000] = (bytes[200000] + 1).toByte()
        assertFalse(BinInfo().apply { parse(bytes) }.codeChksumValid!!)
    }

    @Test
    fun refusesAFileOfTheWrongSize() {
        val e = runCatching { BinInfo().parse(ByteArray(300000)) }.exceptionOrNull()
        // 300000 bytes is 292.97 KB, shown as 292; the message has two spaces before the number.
        assertEquals("Bad file size  292KB", e?.message)
    }
}
