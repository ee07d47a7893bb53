/*
 * Pairs a CAN id with bytes sent as one frame without ISO-TP headers.
 */
package app.device;

public final class RawFrame extends CanMessage {
    public final int canId;
    public final byte[] data;

    public RawFrame(byte[] data, int canId) {
        this.canId = canId;
        this.data = data;
    }

}
