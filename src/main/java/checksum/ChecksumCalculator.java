package checksum;

/**
 * Corrects, in place, the 16-bit code checksum of a 512 KB BIN, the one BinInfo.parse checks: a
 * wrapping sum of the unsigned bytes 131072..524287 kept as a little-endian word at 487352. The
 * two bytes of the word itself are left out of the sum. Other sizes carry no checksum and are
 * left as they are.
 */
public final class ChecksumCalculator {
    public static final int START = 131072;
    public static final int END = 524288;
    public static final int POS = 487352;

    public final byte[] bytes;

    public ChecksumCalculator(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Returns the stored sum. */
    public final int compute() {
        if (bytes.length != END) {
            return -1;
        }
        int sum = 0;
        for (int i = START; i < END; i++) {
            if (i != POS && i != POS + 1) {
                sum = (sum + (bytes[i] & 0xff)) & 0xffff;
            }
        }
        bytes[POS] = (byte) sum;
        bytes[POS + 1] = (byte) (sum >> 8);
        return sum;
    }
}
