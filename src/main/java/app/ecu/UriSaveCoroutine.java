/*
 * Suspend lambda that reads the whole content of a Uri into a shared Ref.ObjectRef and then has an
 * EcuInfo parse those bytes. invoke makes a copy through create and runs invokeSuspend on it at
 * once. It returns Unit rather than any data, so callers get the bytes from target and the parsed
 * result from sink. The selector is copied into every new instance, and both values behave alike.
 */
package app.ecu;

import android.net.Uri;

import app.util.IoUtils;

public final class UriSaveCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int selector;
    /**
     * Shared holder: each run writes the bytes read from uri to its element, replacing any earlier
     * value.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef target;
    public final Uri uri;
    public final EcuInfo sink;

    /**
     * selector is carried into every copy made by create; both values run the same steps.
     */
    public UriSaveCoroutine(kotlin.jvm.internal.Ref.ObjectRef target, Uri uri, EcuInfo sink, kotlin.coroutines.Continuation continuation, int selector) {
        super(2, continuation);
        this.selector = selector;
        this.target = target;
        this.uri = uri;
        this.sink = sink;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // The scope value is ignored. Each copy shares the same target, uri and sink objects, so
        // all copies write to the one holder.
        switch (this.selector) {
            case 0: {
                
                return new UriSaveCoroutine(target, uri, sink, continuation, 0);
            }
            default: {
                
                return new UriSaveCoroutine(target, uri, sink, continuation, 1);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.selector) {
            case 0: {
                // A failure carried in result is rethrown before the Uri is read.
                kotlin.ResultKt.throwOnFailure(result);
                // The bytes are stored in target.element before parse runs, so they stay available even
                // if parse throws.
                this.target.element = IoUtils.readUriBytes(this.uri);
                parseSink();
                return kotlin.Unit.INSTANCE;
            }
            default: {
                kotlin.ResultKt.throwOnFailure(result);
                this.target.element = IoUtils.readUriBytes(this.uri);
                parseSink();
                return kotlin.Unit.INSTANCE;
            }
        }
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) scopeArg;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) continuationArg;
        switch (this.selector) {
            case 0: {
                ((UriSaveCoroutine) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                ((UriSaveCoroutine) create(coroutineScope, continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
                return kotlin.Unit.INSTANCE;
            }
        }
    }

    // EcuInfo.parse declares Exception; it is rethrown unchanged to the caller of the coroutine.
    private void parseSink() {
        // The cast assumes target.element holds a byte array; invokeSuspend sets it immediately
        // before calling this method.
        try {
            this.sink.parse((byte[]) this.target.element);
        } catch (Exception e) {
            throw FileTransferJob.sneakyThrow(e);
        }
    }
}
