package app.background;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.widget.Toast;

import app.billing.PurchaseQueryTask;

import app.billing.BillingManager;
import app.billing.UpdateCheckObserver;
import app.common.ValueAction;
import app.device.CanableAdapter;
import app.device.DeviceLink;
import app.device.ReceivedFrame;
import app.ecu.BaseActivity;
import app.util.AppHolder;
import app.util.AppUtils;
import app.util.IoUtils;

import canbus.CandlelightVariant;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelderex.vespadiag.ui.ActMain;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One coroutine class hosts eight unrelated bodies, and caseId picks which one runs. Every caseId
 * outside 0 to 6 behaves as 7.
 */
public final class BackgroundCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Size limit of the update check's HTTP cache.
    public static final long HTTP_CACHE_BYTES = 1024 * 1024;
    public final int caseId;
    public final Object captured;

    /**
     * The captured object must have the type that g casts it to for this caseId, or a
     * ClassCastException is thrown when g runs.
     */
    public BackgroundCoroutine(Object captured, Continuation continuation, int caseId) {
        super(2, continuation);
        this.caseId = caseId;
        this.captured = captured;
    }

    /**
     * Returns a fresh instance with the same caseId and captured object. The value argument is
     * ignored.
     */
    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (caseId) {
            case 0:
                return new BackgroundCoroutine(captured, continuation, 0);
            case 1:
                return new BackgroundCoroutine((UpdateCheckObserver) captured, continuation, 1);
            case 2:
                return new BackgroundCoroutine((BillingResult) captured, continuation, 2);
            case 3:
                return new BackgroundCoroutine((BaseActivity) captured, continuation, 3);
            case 4:
                return new BackgroundCoroutine((CanableAdapter) captured, continuation, 4);
            case 5:
                return new BackgroundCoroutine((CandlelightVariant) captured, continuation, 5);
            case 6:
                return new BackgroundCoroutine((DeviceLink) captured, continuation, 6);
            default:
                return new BackgroundCoroutine((ActMain) captured, continuation, 7);
        }
    }

    @Override
    public final Object invokeSuspend(Object value) {
        try {
            int state = caseId;
            int zero = 0;
            switch (state) {
                case 0:
                    {
                        ResultKt.throwOnFailure(value);
                        Object workSpec = captured;
                        Log.d("WorkConstraintsTracker", "Constraints changed for " + workSpec);
                        return Unit.INSTANCE;
                    }
                case 1:
                    {
                        ResultKt.throwOnFailure(value);
                        OkHttpClient client;
                        // The client is created once under the IoUtils lock, so concurrent callers
                        // share one instance. Its cache lives in an "http" folder under the app
                        // cache directory.
                        synchronized (IoUtils.class) {
                            client = IoUtils.httpClient;
                            if (client == null) {
                                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                                Context context;
                                builder.cache(new Cache(new File(((context = AppHolder.app) == null ? null : context).getCacheDir(), "http"), HTTP_CACHE_BYTES));
                                client = IoUtils.httpClient = builder.build();
                            }
                        }
                        Request.Builder request = new Request.Builder();
                        request.method("GET", null);
                        String url = ((UpdateCheckObserver) captured).versionUrl();
                        // url() rewrites a ws: or wss: prefix to http: or https: before parsing.
                        request.url(url);
                        Request call = request.build();
                        client.newCall(call).enqueue(((UpdateCheckObserver) captured).checkTask);
                        return Unit.INSTANCE;
                    }
                case 2:
                    {
                        Unit unit = Unit.INSTANCE;
                        ResultKt.throwOnFailure(value);
                        // ready is set before either branch, so waiters are released on both
                        // success and failure.
                        BillingManager.ready = true;
                        BillingResult result = (BillingResult) captured;
                        // A nonzero result code takes the error path, which clears the pro state
                        // and notifies waiters without connecting.
                        if (result.getResponseCode() != 0) {
                            BillingClient client = BillingManager.billingClient;
                            BillingManager.reportError("Error " + result.getDebugMessage());
                            BillingManager.syncProState(false);
                            BillingManager.notifyReady();
                        } else {
                            // The connection state is set before connect is called.
                            BillingManager.connectionState = 2;
                            BillingClient client = BillingManager.billingClient;
                            ValueAction listener = new ValueAction(6, null);
                            BillingManager.connect(new PurchaseQueryTask(8, listener));
                        }
                        return unit;
                    }
                case 3:
                    ResultKt.throwOnFailure(value);
                    // 0 is Toast.LENGTH_SHORT.
                    Toast.makeText((BaseActivity) captured, "Done", 0).show();
                    return Unit.INSTANCE;
                case 4:
                    {
                        ResultKt.throwOnFailure(value);
                        CanableAdapter reader = (CanableAdapter) captured;
                        int max = CanableAdapter.DEFAULT_VALUE;
                        while (!reader.stopped) {
                            // Blocks until a producer releases the semaphore, then swaps out the
                            // pending list under the lock. Producers can then keep appending to a
                            // fresh list while these chunks are parsed without holding the lock.
                            reader.stopSignal.acquire();
                            reader.rxLock.lock();
                            ArrayList list = reader.rxQueue;
                            reader.rxQueue = new ArrayList<>();
                            reader.rxLock.unlock();
                            for (byte[] bs : (ArrayList<byte[]>) list) {
                                try {
                                    byte[] bs1 = reader.rxBuffer;
                                    // Bytes left from an unterminated line are placed in front of
                                    // the new chunk.
                                    if (bs1.length != 0) {
                                        bs = ArraysKt.plus(bs1, bs);
                                    }
                                    // parseFrames takes offsets into reader.rxBuffer, so the buffer
                                    // must hold the joined bytes before splitting.
                                    reader.rxBuffer = bs;
                                    int length = bs.length;
                                    int i4 = 0;
                                    int i5 = 0;
                                    // split on carriage returns, keeping any unterminated tail for the next chunk
                                    while (i4 < length) {
                                        // 13 is a carriage return. For "AB\rC", parseFrames(0, 2)
                                        // is called and "C" stays buffered.
                                        if (bs[i4] != 13) {
                                            i4++;
                                            continue;
                                        }
                                        // Consecutive carriage returns produce no empty lines.
                                        if (i5 != i4) {
                                            reader.parseFrames(i5, i4);
                                        }
                                        i5 = i4 + 1;
                                        i4 = i5;
                                    }
                                    // If i5 is 0, no carriage return was found, and reader.rxBuffer
                                    // already holds all of bs.
                                    if (i5 == length) {
                                        reader.rxBuffer = new byte[0];
                                    } else if (i5 != 0) {
                                        reader.rxBuffer = Arrays.copyOfRange(bs, i5, length);
                                    }
                                    // More than 10000 bytes without a carriage return is reported
                                    // as a failure.
                                    if (reader.rxBuffer.length > 10000) {
                                        reader.postClose("Error too long", 1);
                                    }
                                } catch (Throwable e) {
                                    // Any error discards the buffered bytes, so the next chunk
                                    // starts with no carry.
                                    reader.rxBuffer = new byte[0];
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    }
                case 5:
                    {
                        ResultKt.throwOnFailure(value);
                        CandlelightVariant store = (CandlelightVariant) captured;
                        int sequence = CandlelightVariant.sequence;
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
                                    bs2 = ArraysKt.plus(bs, bs2);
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
                                            store.postEvent(new ReceivedFrame(0x1fffffff & i8, currentTimeMillis, bs3));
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
                                store.postClose("Failed candlelight read " + e, 1);
                            } catch (Throwable e1) {
                                request.close();
                                throw e1;
                            }
                        }
                        request.close();
                        return Unit.INSTANCE;
                    }
                case 6:
                    {
                        ResultKt.throwOnFailure(value);
                        DeviceLink link = (DeviceLink) captured;
                        // Clears the link's ready and connected state.
                        link.ready = 0;
                        link.connected = false;
                        return Unit.INSTANCE;
                    }
                default:
                    {
                        ActMain main = (ActMain) captured;
                        ResultKt.throwOnFailure(value);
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
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(main);
                            builder.setCancelable(true);
                            builder.setMessage("Installation from Play Store is required\n\nPlease uninstall and then install from Play Store and try again.");
                            builder.setNegativeButton("Close", null);
                            builder.show();
                        } else {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(main);
                            builder.setCancelable(true);
                            String statusMessage = BillingManager.statusMessage;
                            // A null or empty status message is shown as "Failed". zero exists
                            // only to give this test its integer form.
                            builder.setMessage((statusMessage == null || statusMessage.length() == 0 ? 1 : zero) != 0 ? "Failed" : BillingManager.statusMessage);
                            builder.setNegativeButton("Close", null);
                            builder.show();
                        }
                        return Unit.INSTANCE;
                    }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Each call builds a new instance through g and runs its body synchronously, passing and
     * returning Unit.INSTANCE.
     */
    @Override
    public final Object invoke(Object value, Object value1) {
        switch (caseId) {
            case 0:
                {
                    Object scope = value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) value1);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 1:
                {
                    Object scope = value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) value1);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 2:
                {
                    Object scope = value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) value1);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 3:
                {
                    Object scope = value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) value1);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 4:
                {
                    Object scope = value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) value1);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 5:
                {
                    Object scope = value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) value1);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 6:
                {
                    Object scope = value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) value1);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    Object scope = value;
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) value1);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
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
