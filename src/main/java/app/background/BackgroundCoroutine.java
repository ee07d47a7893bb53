package app.background;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;
import android.widget.Toast;

import androidx.lifecycle.q0_2;

import app.billing.BillingManager;
import app.billing.UpdateCheckObserver;
import app.device.DeviceLink;
import app.device.LineReader;
import app.device.ReceivedFrame;
import app.device.StoreState;
import app.ecu3.BaseActivity;
import app.util.AppHolder;
import app.util.AppUtils;
import app.util.IoUtils;

import b3.p_2;

import b9.r_2;

import c.l0_2;

import c9.o_2;

import com.google.android.gms.internal.ads.yo1;
import com.pelderex.vespadiag.ui.ActMain;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import m6.y_2;

import app.worker.u_2;

import uc.w_2;

import yc.n_2;

/**
 * One coroutine class hosts eight unrelated bodies, and caseId picks which one runs. Every caseId
 * outside 0 to 6 behaves as 7.
 */
public final class BackgroundCoroutine extends h9.e_2 implements o9.c_2 {
    public final int caseId;
    public final Object captured;

    /**
     * The captured object must have the type that g casts it to for this caseId, or a
     * ClassCastException is thrown when g runs.
     */
    public BackgroundCoroutine(Object captured, f9.e_2 continuation, int caseId) {
        this.caseId = caseId;
        this.captured = captured;
        super(2, continuation);
    }

    /**
     * Returns a fresh instance with the same caseId and captured object. The value argument is
     * ignored.
     */
    @Override
    public final f9.e_2 g(f9.e_2 continuation, Object value) {
        switch (caseId) {
            case 0:
                return new BackgroundCoroutine((p_2) captured, continuation, 0);
            case 1:
                return new BackgroundCoroutine((UpdateCheckObserver) captured, continuation, 1);
            case 2:
                return new BackgroundCoroutine((f3.e_2) captured, continuation, 2);
            case 3:
                return new BackgroundCoroutine((BaseActivity) captured, continuation, 3);
            case 4:
                return new BackgroundCoroutine((LineReader) captured, continuation, 4);
            case 5:
                return new BackgroundCoroutine((StoreState) captured, continuation, 5);
            case 6:
                return new BackgroundCoroutine((DeviceLink) captured, continuation, 6);
            default:
                return new BackgroundCoroutine((ActMain) captured, continuation, 7);
        }
    }

    @Override
    public final Object i(Object value) {
        try {
            int state = caseId;
            int zero = 0;
            switch (state) {
                case 0:
                    {
                        c5.b_2.F(value);
                        String tag = WorkerRunner.tag;
                        p_2 workSpec = (p_2) captured;
                        u_2.e().a(tag, "Constraints changed for " + workSpec);
                        return r_2.a;
                    }
                case 1:
                    {
                        c5.b_2.F(value);
                        uc.x_2 client;
                        // The client is created once under the IoUtils lock, so concurrent callers
                        // share one instance. Its cache lives in an "http" folder under the app
                        // cache directory.
                        synchronized (IoUtils.class) {
                            client = IoUtils.httpClient;
                            if (client == null) {
                                w_2 builder = new w_2();
                                Context context;
                                builder.l = new uc.h_2(new File(((context = AppHolder.app) == null ? null : context).getCacheDir(), "http"));
                                client = IoUtils.httpClient = new uc.x_2(builder);
                            }
                        }
                        b3.i request = new b3.i(14);
                        request.j("GET");
                        String url = yo1.m("https://updates.example/", ((UpdateCheckObserver) captured).tag, "/version.txt");
                        // A ws: or wss: prefix is rewritten to http: or https: before the URL is
                        // parsed.
                        if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                            url = "http:".concat(url.substring(3));
                        } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                            url = "https:".concat(url.substring(4));
                        }
                        y_2 urlBuilder = new y_2(1);
                        urlBuilder.e(null, url);
                        request.A = urlBuilder.b();
                        hd.a_2 call = new hd.a_2(request);
                        new n_2(client, call).d(((UpdateCheckObserver) captured).checkTask);
                        return r_2.a;
                    }
                case 2:
                    {
                        r_2 unit = r_2.a;
                        c5.b_2.F(value);
                        // ready is set before either branch, so waiters are released on both
                        // success and failure.
                        BillingManager.ready = true;
                        f3.e_2 result = (f3.e_2) captured;
                        // A nonzero result code takes the error path, which clears the pro state
                        // and notifies waiters without connecting.
                        if (result.a != 0) {
                            f3.b_2 client = BillingManager.billingClient;
                            BillingManager.reportError("Error " + result.c);
                            BillingManager.syncProState(false);
                            BillingManager.notifyReady();
                        } else {
                            // The connection state is set before connect is called.
                            BillingManager.connectionState = 2;
                            f3.b_2 client = BillingManager.billingClient;
                            l0_2 listener = new l0_2(5);
                            BillingManager.connect(new q0_2(8, listener));
                        }
                        return unit;
                    }
                case 3:
                    c5.b_2.F(value);
                    // 0 is Toast.LENGTH_SHORT.
                    Toast.makeText((BaseActivity) captured, "Done", 0).show();
                    return r_2.a;
                case 4:
                    {
                        c5.b_2.F(value);
                        LineReader reader = (LineReader) captured;
                        int max = LineReader.LIMIT;
                        while (!reader.stopped) {
                            // Blocks until a producer releases the semaphore, then swaps out the
                            // pending list under the lock. Producers can then keep appending to a
                            // fresh list while these chunks are parsed without holding the lock.
                            reader.semaphore.acquire();
                            reader.lock.lock();
                            ArrayList list = reader.pending;
                            reader.pending = new ArrayList<>();
                            reader.lock.unlock();
                            for (byte[] bs : (ArrayList<byte[]>) list) {
                                try {
                                    byte[] bs1 = reader.buffer;
                                    // Bytes left from an unterminated line are placed in front of
                                    // the new chunk.
                                    if (bs1.length != 0) {
                                        bs = o_2.u0(bs1, bs);
                                    }
                                    // appendLine takes offsets into reader.buffer, so the buffer
                                    // must hold the joined bytes before splitting.
                                    reader.buffer = bs;
                                    int length = bs.length;
                                    int i4 = 0;
                                    int i5 = 0;
                                    // split on carriage returns, keeping any unterminated tail for the next chunk
                                    while (i4 < length) {
                                        // 13 is a carriage return. For "AB\rC", appendLine(0, 2)
                                        // is called and "C" stays buffered.
                                        if (bs[i4] != 13) {
                                            i4++;
                                            continue;
                                        }
                                        // Consecutive carriage returns produce no empty lines.
                                        if (i5 != i4) {
                                            reader.appendLine(i5, i4);
                                        }
                                        i5 = i4 + 1;
                                        i4 = i5;
                                    }
                                    // If i5 is 0, no carriage return was found, and reader.buffer
                                    // already holds all of bs.
                                    if (i5 == length) {
                                        reader.buffer = new byte[0];
                                    } else if (i5 != 0) {
                                        reader.buffer = Arrays.copyOfRange(bs, i5, length);
                                    }
                                    // More than 10000 bytes without a carriage return is reported
                                    // as a failure.
                                    if (reader.buffer.length > 10000) {
                                        reader.fail("Error too long", 1);
                                    }
                                } catch (Throwable e) {
                                    // Any error discards the buffered bytes, so the next chunk
                                    // starts with no carry.
                                    reader.buffer = new byte[0];
                                }
                            }
                        }
                        return r_2.a;
                    }
                case 5:
                    {
                        c5.b_2.F(value);
                        StoreState store = (StoreState) captured;
                        int sequence = StoreState.sequence;
                        UsbRequest request = new UsbRequest();
                        try {
                            byte[] bs = new byte[0];
                            byte[] bs1 = new byte[16384];
                            ByteBuffer buffer = ByteBuffer.wrap(bs1);
                            request.initialize(store.connection, store.endpoint);
                            while (true) {
                                UsbDeviceConnection connection = store.connection;
                                // The connection is reread on every pass, so clearing
                                // store.connection from elsewhere is the only way this loop ends
                                // without an exception.
                                if (connection == null) {
                                    break;
                                }
                                ((Buffer) buffer).position(0);
                                request.queue(buffer, 16384);
                                // A null from requestWait is retried, not treated as the end of
                                // the stream.
                                if (connection.requestWait() == null) {
                                    continue;
                                }
                                int position = buffer.position();
                                if (position <= 0) {
                                    continue;
                                }
                                if (position > 16384) {
                                    throw new AssertionError("candlelight need bigger buffer  read=" + position
                                            + "  buf=16384");
                                }
                                byte[] bs2;
                                if (position == 16384) {
                                    // A full read uses bs1 without copying. This is still sound
                                    // because any bytes kept past this loop are copied out, and
                                    // the next queue refills bs1.
                                    bs2 = bs1;
                                } else {
                                    bs2 = Arrays.copyOfRange(bs1, 0, position);
                                }
                                if (bs.length != 0) {
                                    bs2 = o_2.u0(bs, bs2);
                                }
                                int i4;
                                // Fewer than 20 bytes means nothing is parsed, and the whole of
                                // bs2 is carried over.
                                if (bs2.length >= 20) {
                                    int i5 = store.flags != 0L ? 1 : 0;
                                    i4 = 0;
                                    // 20-byte frames: little-endian echo id, little-endian CAN id, length byte, data after a 12-byte header
                                    while (true) {
                                        // i6 is the end of the current 20-byte record. With 45
                                        // bytes, records at 0 and 20 are parsed, and the 5 bytes
                                        // from 40 on are carried into the next read.
                                        int i6 = i4 + 20;
                                        if (i6 > bs2.length) {
                                            break;
                                        }
                                        long currentTimeMillis = System.currentTimeMillis();
                                        // This assembles four bytes in little-endian order, so FF
                                        // FF FF FF gives -1. Only records with this field equal to
                                        // -1 and bit 0x20000000 of i8 clear are delivered.
                                        int i7 = (bs2[i4] & 0xff) + ((bs2[i4 + 1] & 0xff) << 8)
                                                + ((bs2[i4 + 2] & 0xff) << 16) + ((bs2[i4 + 3] & 0xff) << 24);
                                        int i8 = (bs2[i4 + 4] & 0xff) + ((bs2[i4 + 5] & 0xff) << 8)
                                                + ((bs2[i4 + 6] & 0xff) << 16) + ((bs2[i4 + 7] & 0xff) << 24);
                                        int i9 = bs2[i4 + 8] & 0xff;
                                        i4 += 12;
                                        // Copies i9 bytes starting 12 bytes into the record. If i9
                                        // runs past the end of bs2, copyOfRange pads with zeros
                                        // rather than throwing.
                                        byte[] bs3 = Arrays.copyOfRange(bs2, i4, i9 + i4);
                                        if ((0x20000000 & i8) == 0 && i7 == -1) {
                                            // The mask keeps the low 29 bits of i8, for example
                                            // 0x9ABCDEF0 becomes 0x1ABCDEF0.
                                            store.onFrame(new ReceivedFrame(0x1fffffff & i8, currentTimeMillis, bs3));
                                            if (i5 == 0) {
                                                i5 = 1;
                                            }
                                        }
                                        i4 = i6;
                                    }
                                } else {
                                    i4 = 0;
                                }
                                // When every byte was consumed, the carry is cleared rather than
                                // copied.
                                if (i4 == bs2.length) {
                                    bs = new byte[0];
                                    continue;
                                }
                                bs = Arrays.copyOfRange(bs2, i4, bs2.length);
                            }
                        } catch (Throwable e) {
                            try {
                                store.fail("Failed candlelight read " + e, 1);
                            } catch (Throwable e1) {
                                request.close();
                                throw e1;
                            }
                        }
                        request.close();
                        return r_2.a;
                    }
                case 6:
                    {
                        c5.b_2.F(value);
                        DeviceLink link = (DeviceLink) captured;
                        // Clears the link's ready and connected state.
                        link.ready = 0;
                        link.connected = false;
                        return r_2.a;
                    }
                default:
                    {
                        ActMain main = (ActMain) captured;
                        c5.b_2.F(value);
                        boolean equals;
                        // compare the SHA-256 of the signing certificate with the expected one
                        try {
                            AppUtils appUtils = AppUtils.INSTANCE;
                            Context context = AppHolder.app;
                            PackageManager packageManager = (context == null ? null : context).getPackageManager();
                            Context context2 = AppHolder.app;
                            // 64 is PackageManager.GET_SIGNATURES. Only the first signature is
                            // hashed and compared.
                            Signature[] signatures = AppUtils.getPackageInfoCompat(packageManager, (context2 == null ? null : context2).getPackageName(),
                                    64L).signatures;
                            if (signatures != null && signatures.length != 0) {
                                equals = Arrays.equals(MessageDigest.getInstance("SHA256")
                                        .digest(signatures[0].toByteArray()),
                                        new byte[]{4, 21, 3, 101, -2, -92, -120, 39, 120, -39, -97, -71, 1, -119, 112,
                                        105, 98, -33, -77, 107, -3, -2, 86, 1, -64, -7, 53, 116, 118, -114, -32, 39});
                            } else {
                                equals = false;
                            }
                        } catch (Throwable e) {
                            equals = false;
                        }
                        if (!equals) {
                            d6.b_2 builder = new d6.b_2(main);
                            h.b_2 params = (h.b_2) builder.B;
                            params.m = true;
                            params.f = "Installation from Play Store is required\n\nPlease uninstall and then install from Play Store and try again.";
                            builder.t(null);
                            builder.j();
                        } else {
                            d6.b_2 builder = new d6.b_2(main);
                            h.b_2 params = (h.b_2) builder.B;
                            params.m = true;
                            String statusMessage = BillingManager.statusMessage;
                            // A null or empty status message is shown as "Failed". zero exists
                            // only to give this test its integer form.
                            params.f = (statusMessage == null || statusMessage.length() == 0 ? 1 : zero) != 0 ? "Failed" : BillingManager.statusMessage;
                            builder.t(null);
                            builder.j();
                        }
                        return r_2.a;
                    }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Each call builds a new instance through g and runs its body synchronously, passing and
     * returning r_2.a.
     */
    @Override
    public final Object r(Object value, Object value1) {
        switch (caseId) {
            case 0:
                {
                    x2.c_2 scope = (x2.c_2) value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) g((f9.e_2) value1, scope);
                    r_2 unit = r_2.a;
                    coroutine.i(unit);
                    return unit;
                }
            case 1:
                {
                    lc.r_2 scope = (lc.r_2) value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) g((f9.e_2) value1, scope);
                    r_2 unit = r_2.a;
                    coroutine.i(unit);
                    return unit;
                }
            case 2:
                {
                    lc.r_2 scope = (lc.r_2) value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) g((f9.e_2) value1, scope);
                    r_2 unit = r_2.a;
                    coroutine.i(unit);
                    return unit;
                }
            case 3:
                {
                    lc.r_2 scope = (lc.r_2) value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) g((f9.e_2) value1, scope);
                    r_2 unit = r_2.a;
                    coroutine.i(unit);
                    return unit;
                }
            case 4:
                {
                    lc.r_2 scope = (lc.r_2) value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) g((f9.e_2) value1, scope);
                    r_2 unit = r_2.a;
                    coroutine.i(unit);
                    return unit;
                }
            case 5:
                {
                    lc.r_2 scope = (lc.r_2) value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) g((f9.e_2) value1, scope);
                    r_2 unit = r_2.a;
                    coroutine.i(unit);
                    return unit;
                }
            case 6:
                {
                    lc.r_2 scope = (lc.r_2) value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) g((f9.e_2) value1, scope);
                    r_2 unit = r_2.a;
                    coroutine.i(unit);
                    return unit;
                }
            default:
                {
                    lc.r_2 scope = (lc.r_2) value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) g((f9.e_2) value1, scope);
                    r_2 unit = r_2.a;
                    coroutine.i(unit);
                    return unit;
                }
        }
    }

    /**
     * The unchecked cast lets a checked exception leave i without being declared. The return type
     * lets callers write "throw rethrow(...)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
