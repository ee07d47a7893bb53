package actions

import app.ecu.BinInfo
import app.ecu.EcuImage
import app.ecu.EcuInfo
import app.util.IoUtils
import checksum.ChecksumCalculator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a changed copy of a loaded file in a temp file, put in [outRef]. Kind 2 clears the
 * immobiliser key slots of an EEPROM image (erased, 0xFF); kind 4 writes a BinEditDialog edit
 * into a BIN (little-endian words at the found offsets, one byte for asrThing) and corrects the
 * checksum of a 512 KB BIN.
 */
class SaveBinLambda(
    private val info: EcuInfo,
    private val bytesRef: Ref.ObjectRef<Any?>,
    private val outRef: Ref.ObjectRef<Any?>,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val bytes = (bytesRef.element as ByteArray).copyOf()
        if (kind == 2) {
            val image = info as EcuImage
            bytes.fill(0xFF.toByte(), image.keysPos, image.keysPos + image.keysLen)
            outRef.element = IoUtils.writeTempFile("nokeys", bytes)
        } else {
            val bin = info as BinInfo
            if (bin.rpmHP > 0) putWord(bytes, bin.rpmHP, bin.rpm)
            if (bin.speedP > 0) putWord(bytes, bin.speedP, bin.speed)
            if (bin.speed2P > 0) putWord(bytes, bin.speed2P, bin.speed2)
            if (bin.asrThingPos > 0) bytes[bin.asrThingPos] = bin.asrThing.toByte()
            ChecksumCalculator(bytes).compute()
            outRef.element = IoUtils.writeTempFile("edited", bytes)
        }
    }

    private fun putWord(bytes: ByteArray, pos: Int, value: Int) {
        bytes[pos] = value.toByte()
        bytes[pos + 1] = (value shr 8).toByte()
    }
}
