/*
 * An incoming CAN id, timestamp and bytes; reassembled ISO-TP messages reach the link in this type
 * too.
 */
package app.device;

public final class ReceivedFrame extends CanMessage {
    public final long timestamp;
    public final int canId;
    public final byte[] data;

    public ReceivedFrame(int canId, long timestamp, byte[] data) {
        this.timestamp = timestamp;
        this.canId = canId;
        this.data = data;
    }

}
