/*
 * Suspend lambda that opens an input stream for a stored Uri and returns it as its result. create
 * builds a fresh copy bound to a new continuation. invokeSuspend checks the incoming result for
 * failure and then opens the stream. invoke chains create and invokeSuspend for a direct call.
 * Both selector values behave the same; the selector is only copied into each new instance.
 */
package app.ecu;

import android.net.Uri;

import app.util.IoUtils;

public final class UriReadCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int selector;
    public final Uri uri;

    /**
     * The arity 2 given to super matches Function2: a coroutine scope and a continuation.
     */
    public UriReadCoroutine(Uri uri, kotlin.coroutines.Continuation continuation, int selector) {
        super(2, continuation);
        this.selector = selector;
        this.uri = uri;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // The value argument, which is the scope, is ignored; only uri, the selector and the new
        // continuation go into the copy.
        switch (this.selector) {
            case 0: return new UriReadCoroutine(uri, continuation, 0);
            default: return new UriReadCoroutine(uri, continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.selector) {
            case 0: {
                // A failure carried in result is rethrown before the stream is opened; invoke
                // always passes Unit, which never fails this check.
                kotlin.ResultKt.throwOnFailure(result);
                // The stream is returned, not closed; whoever receives it owns it and must close
                // it.
                return IoUtils.openInputStreamOrThrow(this.uri);
            }
            default: {
                kotlin.ResultKt.throwOnFailure(result);
                return IoUtils.openInputStreamOrThrow(this.uri);
            }
        }
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) scopeArg;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) continuationArg;
        switch (this.selector) {
            // Unlike the save and write coroutines, invoke returns the result of invokeSuspend, so the opened
            // stream reaches the caller.
            case 0: return ((UriReadCoroutine) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            default: return ((UriReadCoroutine) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }
}
