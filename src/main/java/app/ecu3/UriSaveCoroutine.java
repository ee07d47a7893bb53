package app.ecu3;

import android.net.Uri;

import app.ecu.EcuImage;
import app.util.IoUtils;

public final class UriSaveCoroutine extends h9.e_2 implements o9.c_2 {
    public final int selector;
    public final p9.q_2 target;
    public final Uri uri;
    public final EcuImage sink;

    /**
     * selector is carried into every copy made by g; both values run the same steps.
     */
    public UriSaveCoroutine(p9.q_2 target, Uri uri, EcuImage sink, f9.e_2 continuation, int selector) {
        super(2, continuation);
        this.selector = selector;
        this.target = target;
        this.uri = uri;
        this.sink = sink;
    }

    @Override
    public final f9.e_2 g(f9.e_2 continuation, Object obj) {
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
    public final Object i(Object obj) {
        switch (this.selector) {
            case 0: {
                c5.b_2.F(obj);
                // The bytes are stored in target.z before parse runs, so they stay available even
                // if parse throws.
                this.target.z = IoUtils.readUriBytes(this.uri);
                this.sink.parse((byte[]) this.target.z);
                return b9.r_2.a;
            }
            default: {
                c5.b_2.F(obj);
                this.target.z = IoUtils.readUriBytes(this.uri);
                this.sink.parse((byte[]) this.target.z);
                return b9.r_2.a;
            }
        }
    }

    @Override
    public final Object r(Object obj, Object obj2) {
        int i = this.selector;
        lc.r_2 coroutineScope = (lc.r_2) obj;
        f9.e_2 continuation = (f9.e_2) obj2;
        switch (i) {
            case 0: {
                ((UriSaveCoroutine) g(continuation, coroutineScope)).i(b9.r_2.a);
                return b9.r_2.a;
            }
            default: {
                ((UriSaveCoroutine) g(continuation, coroutineScope)).i(b9.r_2.a);
                return b9.r_2.a;
            }
        }
    }
}
