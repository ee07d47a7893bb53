package app.ecu3;

import java.io.FileOutputStream;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;

public final class WriteLineCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int selector;
    public final LiveDataFragment owner;
    public final Ref.ObjectRef line;

    /**
     * line is read when invokeSuspend runs, so a value assigned to line.element after construction is the one
     * written.
     */
    public WriteLineCoroutine(LiveDataFragment owner, Ref.ObjectRef line, Continuation continuation, int selector) {
        super(2, continuation);
        this.selector = selector;
        this.owner = owner;
        this.line = line;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.selector) {
            case 0: {
                
                return new WriteLineCoroutine(owner, line, continuation, 0);
            }
            default: {
                
                return new WriteLineCoroutine(owner, line, continuation, 1);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            switch (this.selector) {
                case 0: {
                    ResultKt.throwOnFailure(obj);
                    // csvStream is read once so the null check and the write use the same stream;
                    // with no stream the line is dropped without error.
                    FileOutputStream fileOutputStream = this.owner.logFileStream;
                    if (fileOutputStream != null) {
                        // Each call writes one record ending in CRLF; a null line.element is written as
                        // the text "null".
                        fileOutputStream.write((this.line.element + "\r\n").getBytes(Charsets.UTF_8));
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    ResultKt.throwOnFailure(obj);
                    FileOutputStream fileOutputStream = this.owner.logFileStream;
                    if (fileOutputStream != null) {
                        fileOutputStream.write((this.line.element + "\r\n").getBytes(Charsets.UTF_8));
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // An IOException from the write propagates unchecked through rethrow$.
            throw rethrow$(thrown);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.selector;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (i) {
            case 0: {
                ((WriteLineCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            default: {
                ((WriteLineCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
