/*
 * Holds counters, a buffer, a flag, a time, a result with flag bits and a DeviceLink; its i stores
 * its argument in result, sets resultFlags' top bit and returns sendCommandTimed called with zero,
 * null and false arguments and itself.
 */
package app.device;

public final class WaitContinuation extends h9.c_2 {

    public int frameCount;

    public int index;

    public byte[] buffer;

    public boolean flag;

    public long time;

    public Object result;

    public int resultFlags;

    public final DeviceLink connection;

    public WaitContinuation(DeviceLink deviceLink, h9.c_2 continuation) {
        super(continuation);
        this.connection = deviceLink;
    }

    @Override
    public final Object i(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return connection.sendCommandTimed(0, 0, null, 0L, false, this);
    }
}
