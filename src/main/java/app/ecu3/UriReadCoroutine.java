package app.ecu3;

import android.net.Uri;

import app.util.IoUtils;

public final class UriReadCoroutine extends h9.e_2 implements o9.c_2 {
    public final int selector;
    public final Uri uri;

    public UriReadCoroutine(Uri uri, f9.e_2 continuation, int selector) {
        super(2, continuation);
        this.selector = selector;
        this.uri = uri;
    }

    @Override
    public final f9.e_2 g(f9.e_2 continuation, Object obj) {
        switch (this.selector) {
            case 0: return new UriReadCoroutine(uri, continuation, 0);
            default: return new UriReadCoroutine(uri, continuation, 1);
        }
    }

    @Override
    public final Object i(Object obj) {
        switch (this.selector) {
            case 0: {
                c5.b_2.F(obj);
                // The stream is returned, not closed; whoever receives it owns it and must close
                // it.
                return IoUtils.openInputStreamOrThrow(this.uri);
            }
            default: {
                c5.b_2.F(obj);
                return IoUtils.openInputStreamOrThrow(this.uri);
            }
        }
    }

    @Override
    public final Object r(Object obj, Object obj2) {
        int i = this.selector;
        lc.r_2 coroutineScope = (lc.r_2) obj;
        f9.e_2 continuation = (f9.e_2) obj2;
        switch (i) {
            // Unlike the save and write coroutines, r returns the result of i, so the opened
            // stream reaches the caller.
            case 0: return ((UriReadCoroutine) g(continuation, coroutineScope)).i(b9.r_2.a);
            default: return ((UriReadCoroutine) g(continuation, coroutineScope)).i(b9.r_2.a);
        }
    }
}
