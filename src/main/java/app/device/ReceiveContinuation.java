/*
 * Holds a buffer, a time, a result with flag bits and a DeviceLink. Its i stores its argument in
 * result, sets resultFlags' top bit and returns sendChecked(null, 0L, this).
 */
package app.device;

public final class ReceiveContinuation extends h9.c_2 {

    public byte[] buffer;

    public long time;

    public Object result;

    public int resultFlags;

    public final DeviceLink connection;

    public ReceiveContinuation(DeviceLink deviceLink, h9.c_2 continuation) {
        super(continuation);
        this.connection = deviceLink;
    }

    @Override
    public final Object i(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return connection.sendChecked(null, 0L, this);
    }
}
