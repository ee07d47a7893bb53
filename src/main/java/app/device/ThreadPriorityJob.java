package app.device;

import app.util.AppUtils;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * The app's first job on a newly made worker thread: kind 6 runs on a DeviceLink's dispatcher, kind
 * 7 on an endpoint's scope. Both raise that thread's priority, as the endpoint's own worker
 * threads do, so replies are taken off the USB promptly.
 */
public final class ThreadPriorityJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;

    public ThreadPriorityJob(int arity, Continuation continuation, int kind) {
        super(arity, continuation);
        this.kind = kind;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ThreadPriorityJob(2, continuation, kind);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        AppUtils.raiseThreadPriority();
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ThreadPriorityJob) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
