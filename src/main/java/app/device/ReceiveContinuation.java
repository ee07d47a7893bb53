package app.device;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Suspended state of sendChecked; resuming stores the result and re-enters sendChecked with this
 * object.
 */
public final class ReceiveContinuation extends ContinuationImpl {

    public byte[] buffer;

    public long time;

    public Object result;

    public int resultFlags;

    public final DeviceLink connection;

    public ReceiveContinuation(DeviceLink deviceLink, Continuation continuation) {
        super(continuation);
        this.connection = deviceLink;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return connection.sendChecked(null, 0L, this);
    }
}
