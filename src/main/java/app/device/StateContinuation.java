/*
 * Holds a result with flag bits and a DeviceLink; its i stores its argument in result, sets
 * resultFlags' top bit and returns sendCommand(0, 0, null, 0L, this).
 */
package app.device;

public final class StateContinuation extends h9.c_2 {

    public Object result;

    public int resultFlags;

    public final DeviceLink connection;

    public StateContinuation(DeviceLink deviceLink, h9.c_2 continuation) {
        super(continuation);
        this.connection = deviceLink;
    }

    @Override
    public final Object i(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return connection.sendCommand(0, 0, null, 0L, this);
    }
}
