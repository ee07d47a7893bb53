/*
 * Holds counters, a buffer, two flags, a start time, a result with flag bits and a DeviceLink; its
 * i stores its argument in result, sets resultFlags' top bit and returns sendRaw called with zero,
 * null and false arguments and itself.
 */
package app.device;

public final class SendContinuation extends h9.c_2 {
    public int frameCount;

    public int index;

    public byte[] buffer;

    public boolean done;

    public boolean flag;

    public long startTime;

    public Object result;

    public int resultFlags;

    public final DeviceLink connection;

    public SendContinuation(DeviceLink deviceLink, h9.c_2 continuation) {
        super(continuation);
        this.connection = deviceLink;
    }

    @Override
    public final Object i(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return connection.sendRaw(0, 0, null, false, false, 0L, this);
    }
}
