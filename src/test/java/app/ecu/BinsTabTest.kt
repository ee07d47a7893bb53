/*
 * Drives each job on the BINs tab against a CANable whose ECU holds a flash and an EEPROM image,
 * loading from and saving to temporary files through the document picker. binsTab() can add an
 * acknowledged pro purchase before the screen starts and can connect; pick() answers the next
 * picker with a file and returns the name it proposed. The tests check saved names and contents,
 * that Pro jobs are refused without a licence, checksum fixing, the adaptive map, edited limits
 * and key removal. They also check writes with their fast and slow block sizes, Recover, and the
 * battery check before writing.
 */
package app.ecu

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TableLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.CanableStandIn
import testing.Bike
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BinsTabTest {
    /**
     * One adapter and ECU per test; the write jobs change ecu.flash and ecu.eeprom, which the
     * tests then read back.
     */
    private val canable = CanableStandIn()
    private val ecu = canable.ecu

    @After
    fun unpay() = synchronized(BillingClient.testPurchases) { BillingClient.testPurchases.clear() }

    private fun binsTab(pro: Boolean = false, connect: Boolean = true): ActMain {
        if (pro) synchronized(BillingClient.testPurchases) {
            // Added before the screen starts so the first licence query already finds it.
            BillingClient.testPurchases.add(Purchase("""{"productId":"pro","purchaseToken":"t1","acknowledged":true}""", "s"))
        }
        // without a connect the CANable stays unplugged, so the app does not connect by itself
        val main = Bike.start(if (connect) canable else null)
        if (connect) {
            Bike.connect(main)
        }
        Bike.tab(main, 3)
        return main
    }

    private fun file(bytes: ByteArray = ByteArray(0)) = File.createTempFile("bins", ".bin").apply { writeBytes(bytes) }

    /** Waits for the document picker the job opens and answers it with [f]; returns the picker's proposed name. */
    private fun pick(main: ActMain, f: File, ms: Long = 10000): String? {
        // Fails with "no picker" if no picker was started within ms.
        assertTrue("no picker", Bike.idleUntil(ms) { shadowOf(main).peekNextStartedActivityForResult() != null })
        return Bike.pickFile(main, f).getStringExtra(Intent.EXTRA_TITLE)
    }

    private fun await(text: String, ms: Long = 10000) = assertTrue(Bike.dialogText(), Bike.idleUntil(ms) { Bike.dialogText().contains(text) })

    private fun parse(b: ByteArray) = BinInfo().apply { parse(b) }

    @Test
    fun readBinSavesTheFlashAndShowsItsInfo() {
        val main = binsTab()
        Bike.click(main, R.id.readBin)
        val out = file()
        // The proposed name is built from the part number and software version; reading the whole
        // flash is given up to a minute.
        assertEquals("CM295301_SW1.2.3.bin", pick(main, out, 60000))
        await("PartNum: CM295301")
        assertTrue(Bike.dialogText().contains("Chksum: valid"))
        // The saved file must equal the ECU's flash byte for byte.
        assertArrayEquals(ecu.flash, out.readBytes())
    }

    @Test
    fun readEepromSavesTheEepromAndShowsItsIdentity() {
        val main = binsTab(pro = true)
        Bike.click(main, R.id.readEeprom)
        val out = file()
        assertEquals("CM295301_SW1.2.3_eeprom.bin", pick(main, out))
        await("CM295301")
        assertArrayEquals(ecu.eeprom, out.readBytes())
    }

    @Test
    fun proJobsAreRefusedWithoutPro() {
        val main = binsTab()
        // Every Pro job, including both writes and Recover, must stop at the licence dialog;
        // Recover first needs its own confirmation.
        for (id in listOf(R.id.readEeprom, R.id.removeSpeedlimit, R.id.removeKeys, R.id.writeBin, R.id.writeEeprom, R.id.recover)) {
            Bike.click(main, id)
            if (id == R.id.recover) Bike.clickDialogButton("Recover")
            await("Pro licence is required")
            Bike.dialog()!!.dismiss()
        }
        // No request starting with 0x34, 0x23 or 0x11 reached the ECU while the jobs were refused.
        assertTrue(ecu.requests.none { (_, r) -> r[0] == 0x34.toByte() || r[0] == 0x23.toByte() || r[0] == 0x11.toByte() })
    }

    @Test
    fun fileInfoShowsBinAndEepromAndFixesABadChecksum() {
        val main = binsTab(connect = false)
        // A copy with one byte changed inside the checksummed range, so it reads as INVALID.
        val bin = ecu.flash.copyOf().also { it[200000] = (it[200000] + 1).toByte() }
        Bike.click(main, R.id.binInfo)
        pick(main, file(bin))
        await("Chksum: INVALID")
        assertTrue(Bike.dialogText().contains("PartNum: CM295301"))
        Bike.clickDialogButton("Fix chksum")
        val fixed = file()
        // The fixed copy is proposed with a _chksum.bin suffix and must then parse as valid.
        assertTrue(pick(main, fixed)!!.endsWith("_chksum.bin"))
        assertTrue(Bike.idleUntil { fixed.length() == 524288L })
        assertTrue(parse(fixed.readBytes()).codeChksumValid!!)

        Bike.click(main, R.id.eepromInfo)
        pick(main, file(ecu.eeprom))
        await("CM295301")

        Bike.click(main, R.id.scanBins)
        pick(main, file(ByteArray(300000)))
        // 300000 bytes is refused as 292 KB, with the same message BinInfo gives.
        await("Bad file size  292KB")
    }

    @Test
    fun adaptiveMapIsDrawnWithItsAxesOrNotFound() {
        ecu.partNumber = "CM084812"
        // Rebuilds the images for this part number, which the test expects to carry an adaptive
        // map.
        ecu.writeImages()
        val main = binsTab(connect = false)
        Bike.click(main, R.id.eepromAdaptive)
        pick(main, file(ecu.eeprom))
        val table = main.findViewById<TableLayout>(R.id.adaptiveTable)!!
        // Once drawn, the table is visible and has 11 rows.
        assertTrue(Bike.idleUntil { table.childCount == 11 && table.visibility == View.VISIBLE })
        val texts = Bike.texts(table)
        // Passes if any cell reads 7200, or reads 72 once trimmed.
        assertTrue(texts.toString(), texts.contains("7200") || texts.any { it.trim() == "72" })

        // Changing byte 78 makes the same EEPROM read as having no adaptive map.
        val noMap = ecu.eeprom.copyOf().also { it[78] = 0xD1.toByte() }
        Bike.click(main, R.id.eepromAdaptive)
        pick(main, file(noMap))
        await("Adaptive not found")
    }

    @Test
    fun editedBinIsSavedWithTheNewLimitAndAValidChecksum() {
        val main = binsTab(pro = true, connect = false)
        Bike.click(main, R.id.removeSpeedlimit)
        pick(main, file(ecu.flash))
        // The dialog opens with 9000 in the limit field, read from the picked flash.
        assertTrue(Bike.idleUntil { Bike.dialog()?.findViewById<EditText>(R.id.rpmLimitEdit)?.text?.toString() == "9000" })
        Bike.dialog()!!.findViewById<EditText>(R.id.rpmLimitEdit)!!.setText("11500")
        Bike.dialog()!!.findViewById<View>(R.id.save)!!.performClick()
        val out = file()
        assertTrue(pick(main, out)!!.endsWith("_edited.bin"))
        assertTrue(Bike.idleUntil { out.length() == 524288L })
        val info = parse(out.readBytes())
        // The saved copy carries the new limit and a corrected checksum.
        assertEquals(11500, info.rpm)
        assertTrue(info.codeChksumValid!!)
    }

    @Test
    fun editedBinKeepsItsAsrByte() {
        // a 4G BIN whose ASR pattern points at a set byte (0x200 past 491520)
        ecu.hardwareVersion = "HW MIU4G"
        ecu.writeImages()
        intArrayOf(243, 242, 0x00, 0x02, 45, 8, 243, 244, 0, 0, 247, 244, 0, 0).forEachIndexed { i, v -> ecu.flash[0x41000 + i] = v.toByte() }
        ecu.flash[491520 + 0x200] = 1
        val main = binsTab(pro = true, connect = false)
        Bike.click(main, R.id.removeSpeedlimit)
        pick(main, file(ecu.flash))
        assertTrue(Bike.idleUntil { Bike.dialog()?.findViewById<View>(R.id.save) != null })
        Bike.dialog()!!.findViewById<View>(R.id.save)!!.performClick()
        val out = file()
        pick(main, out)
        assertTrue(Bike.idleUntil { out.length() == 524288L })
        // Saving with the default values keeps asrThing at 1.
        assertEquals(1, parse(out.readBytes()).asrThing)
    }

    @Test
    fun keysAreRemovedFromAnEepromCopy() {
        val main = binsTab(pro = true, connect = false)
        Bike.click(main, R.id.removeKeys)
        pick(main, file(ecu.eeprom))
        await("Remove keys")
        Bike.clickDialogButton("Save")
        val out = file()
        assertTrue(pick(main, out)!!.endsWith("_nokeys.bin"))
        assertTrue(Bike.idleUntil { out.length() == 8192L })
        // fill covers indexes 62 to 77 because toIndex is exclusive: 16 bytes are set to 0xFF and
        // the rest stay as they were.
        val expected = ecu.eeprom.copyOf().also { it.fill(0xFF.toByte(), 62, 78) }
        assertArrayEquals(expected, out.readBytes())
    }

    @Test
    fun binIsWrittenThenAFailedSlowWriteSuggestsRecover() {
        // 80% charge passes the battery check before writing.
        Bike.battery(80)
        val main = binsTab(pro = true)
        // The bytes at 491776 and 491777, read low byte first, give 0x2EE0, which is 12000, the
        // rpm the written flash must show.
        val bin = ecu.flash.copyOf().also { it[491776] = 0xE0.toByte(); it[491777] = 0x2E }
        Bike.click(main, R.id.writeBin)
        pick(main, file(bin))
        await("Chksum will be corrected during write")
        Bike.clickDialogButton("Write")
        // Waits up to a minute for the ECU's flash to parse with rpm 12000 and a valid checksum,
        // so the checksum was corrected during the write.
        assertTrue(Bike.idleUntil(60000) { parse(ecu.flash.copyOf()).let { it.rpm == 12000 && it.codeChksumValid == true } })
        // The normal write sends 0x36 blocks of 4095 bytes.
        assertTrue(ecu.requests.any { (_, r) -> r[0] == 0x36.toByte() && r.size == 4095 })

        Bike.click(main, R.id.slowWrite)
        // From here on every 0x36 request is refused with code 0x72, so the slow write fails.
        ecu.refuse[0x36] = 0x72
        Bike.click(main, R.id.writeBin)
        pick(main, file(bin))
        await("Confirm")
        Bike.clickDialogButton("Write")
        await("Suggest use Recover then use Slow write.")
        // The last block tried in slow mode is 258 bytes long.
        assertEquals(258, ecu.requests.last { (_, r) -> r[0] == 0x36.toByte() }.second.size)

        ecu.refuse.clear()
        Bike.clickDialogButton("Close")
        Bike.click(main, R.id.recover)
        Bike.clickDialogButton("Recover")
        await("Recover done")
        // Recover sent the two-byte request 11 01.
        assertTrue(ecu.requests.any { (_, r) -> r.size == 2 && r[0] == 0x11.toByte() && r[1] == 0x01.toByte() })
    }

    @Test
    fun eepromIsWrittenOnlyWithEnoughBattery() {
        // At 20% the write stops at the charge message, before any picker.
        Bike.battery(20)
        val main = binsTab(pro = true)
        Bike.click(main, R.id.writeEeprom)
        await("Charge your phone battery first")
        Bike.clickDialogButton("Close")

        Bike.battery(80)
        val image = ecu.eeprom.copyOf().also { it[100] = 0x5A }
        Bike.click(main, R.id.writeEeprom)
        pick(main, file(image))
        await("Confirm")
        Bike.clickDialogButton("Write")
        // The ECU's EEPROM ends up equal to the changed image, byte 100 included.
        assertTrue(Bike.idleUntil(30000) { ecu.eeprom.contentEquals(image) })
    }
}
