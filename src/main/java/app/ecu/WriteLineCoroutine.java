/*
 * Appends one line of text to the owner's CSV stream. r makes a fresh instance through g and runs
 * its i at once; i writes line.z plus CR LF to owner.csvStream. Both selector values run identical
 * code, so the selector only carries over into copies. When csvStream is null nothing is written,
 * and a failed write propagates as thrown.
 */
package app.ecu;

import java.io.FileOutputStream;

public final class WriteLineCoroutine extends h9.e_2 implements o9.c_2 {
    public final int selector;
    public final LiveDataFragment owner;
    public final p9.q_2 line;

    public WriteLineCoroutine(LiveDataFragment owner, p9.q_2 line, f9.e_2 continuation, int selector) {
        super(2, continuation);
        this.selector = selector;
        this.owner = owner;
        this.line = line;
    }

    @Override
    public final f9.e_2 g(f9.e_2 continuation, Object obj) {
        // Each copy keeps owner, line and the same selector and takes the new continuation; obj is
        // ignored.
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
    public final Object i(Object obj) {
        try {
            switch (this.selector) {
                case 0: {
                    c5.b_2.F(obj);
                    FileOutputStream fileOutputStream = this.owner.csvStream;
                    // A null csvStream skips the write and the method still returns b9.r_2.a.
                    if (fileOutputStream != null) {
                        // line.z is read here at write time, not when the object was built; bytes
                        // come from getBytes with jc.a_2.a.
                        fileOutputStream.write((this.line.z + "\r\n").getBytes(jc.a_2.a));
                    }
                    return b9.r_2.a;
                }
                default: {
                    c5.b_2.F(obj);
                    FileOutputStream fileOutputStream = this.owner.csvStream;
                    if (fileOutputStream != null) {
                        fileOutputStream.write((this.line.z + "\r\n").getBytes(jc.a_2.a));
                    }
                    return b9.r_2.a;
                }
            }
        } catch (Throwable thrown) {
            // An IOException from write leaves through rethrow$ unwrapped, though i declares no
            // checked exceptions.
            throw rethrow$(thrown);
        }
    }

    @Override
    public final Object r(Object obj, Object obj2) {
        int i = this.selector;
        // The casts require obj to be an lc.r_2 and obj2 an f9.e_2, or ClassCastException is
        // thrown.
        lc.r_2 coroutineScope = (lc.r_2) obj;
        f9.e_2 continuation = (f9.e_2) obj2;
        switch (i) {
            // The write runs synchronously inside r, which returns b9.r_2.a only after it
            // finishes.
            case 0: {
                ((WriteLineCoroutine) g(continuation, coroutineScope)).i(b9.r_2.a);
                return b9.r_2.a;
            }
            default: {
                ((WriteLineCoroutine) g(continuation, coroutineScope)).i(b9.r_2.a);
                return b9.r_2.a;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
