package app.device;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Suspended state of sendCommand; resuming stores the result and calls it again with this object.
 */
public final class StateContinuation extends ContinuationImpl {

    public Object result;

    public int resultFlags;

    public final DeviceLink connection;

    public StateContinuation(DeviceLink deviceLink, Continuation continuation) {
        super(continuation);
        this.connection = deviceLink;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return connection.sendCommand(0, 0, null, 0L, this);
    }
}
