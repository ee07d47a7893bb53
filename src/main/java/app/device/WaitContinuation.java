package app.device;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved locals of a suspended sendCommandTimed call; resuming stores the result and calls it again
 * with this object.
 */
public final class WaitContinuation extends ContinuationImpl {

    public int frameCount;

    public int index;

    public byte[] buffer;

    public boolean flag;

    public long time;

    public Object result;

    public int resultFlags;

    public final DeviceLink connection;

    public WaitContinuation(DeviceLink deviceLink, Continuation continuation) {
        super(continuation);
        this.connection = deviceLink;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return connection.sendCommandTimed(0, 0, null, 0L, false, this);
    }
}
