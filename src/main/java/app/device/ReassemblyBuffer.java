/*
 * Holds a multi-frame message in progress: bytes so far, declared length and next sequence.
 */
package app.device;

public final class ReassemblyBuffer {
    public byte[] data;
    public final int totalLength;
    public int nextIndex;

    public ReassemblyBuffer(byte[] initialData, int totalLength) {
        this.data = initialData;
        this.totalLength = totalLength;
        this.nextIndex = 1;
    }
}
