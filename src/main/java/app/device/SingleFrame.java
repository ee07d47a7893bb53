/*
 * Outgoing payload and CAN id that the worker sends with ISO-TP framing.
 */
package app.device;

public final class SingleFrame extends CanMessage {
    public final int canId;
    public final byte[] data;

    public SingleFrame(byte[] data, int canId) {
        this.canId = canId;
        this.data = data;
    }

}
