/*
 * Runs one of eight short jobs chosen by caseId, with each job's single input held in captured.
 * invoke calls create, which builds a new instance with the same caseId and casts captured to the
 * type that job needs, then runs invokeSuspend once with Unit.INSTANCE. The jobs log a constraint
 * change, start an HTTP version check, handle a billing connection result, show a toast, split
 * carriage-return-terminated serial bytes into frames, read 20-byte records from a USB endpoint,
 * reset a link's state, and check the signing certificate before showing the billing status. The
 * two reader jobs loop until a shared flag or field changes, and carry incomplete bytes from one
 * read to the next. Any throwable from a job leaves through rethrow unchanged.
 */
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
 * One class serves every job. caseId picks the branch in create, invokeSuspend and invoke, so a
 * new job needs a case in all three.
 */
public final class BackgroundCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Size limit of the update check's HTTP cache.
    public static final long HTTP_CACHE_BYTES = 1024 * 1024;
    /**
     * Values 0 to 6 select their own jobs. Any other value runs the default job, and create stores
     * it as 7.
     */
    public final int caseId;
    /**
     * The only input of the job. Its expected type depends on caseId, and case 0 accepts any
     * object.
     */
    public final Object captured;

    /**
     * The captured object must have the type that create casts it to for this caseId, or a
     * ClassCastException is thrown when create runs.
     */
    public BackgroundCoroutine(Object captured, Continuation continuation, int caseId) {
        // Arity 2 matches the Function2 interface that invoke implements.
        super(2, continuation);
        this.caseId = caseId;
        this.captured = captured;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // The value argument is ignored. Only captured and caseId carry over to the new instance.
        switch (caseId) {
            case 0:
                // Case 0 keeps captured uncast because its job only concatenates it into a log
                // message.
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
            // No branch suspends, so each call runs a job to completion and returns Unit.INSTANCE
            // from within that same call.
            switch (state) {
                case 0:
                    {
                        // Throws the stored exception if value is a failed Result. Otherwise it
                        // does nothing.
                        ResultKt.throwOnFailure(value);
                        Object workSpec = captured;
                        Log.d("WorkConstraintsTracker", "Constraints changed for " + workSpec);
                        return Unit.INSTANCE;
                    }
                case 1:
                    {
                        ResultKt.throwOnFailure(value);
                        OkHttpClient client;
                        // The class lock ensures that concurrent checks build only one shared
                        // client. Later calls reuse IoUtils.httpClient and its 1,048,576-byte
                        // cache in the "http" folder under the app cache directory.
                        synchronized (IoUtils.class) {
                            client = IoUtils.httpClient;
                            if (client == null) {
                                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                                builder.cache(new Cache(new File(AppHolder.app.getCacheDir(), "http"), HTTP_CACHE_BYTES));
                                client = IoUtils.httpClient = builder.build();
                            }
                        }
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.method("GET", null);
                        String url = ((UpdateCheckObserver) captured).versionUrl();
                        // url() rewrites a ws: or wss: prefix to http: or https: before parsing.
                        requestBuilder.url(url);
                        Request request = requestBuilder.build();
                        // enqueue returns at once, and the response or failure goes to checkTask
                        // on an OkHttp thread. So this job ends before any reply arrives.
                        client.newCall(request).enqueue(((UpdateCheckObserver) captured).checkTask);
                        return Unit.INSTANCE;
                    }
                case 2:
                    {
                        Unit unit = Unit.INSTANCE;
                        ResultKt.throwOnFailure(value);
                        // ready is set before the response code is checked, so it is true after
                        // both the success path and the failure path.
                        BillingManager.ready = true;
                        BillingResult result = (BillingResult) captured;
                        // A code of 0 is BillingClient's OK response. Any other code reports the
                        // debug message, calls syncProState(false) and then notifyReady.
                        if (result.getResponseCode() != 0) {
                            BillingClient client = BillingManager.billingClient;
                            BillingManager.reportError("Error " + result.getDebugMessage());
                            BillingManager.syncProState(false);
                            BillingManager.notifyReady();
                        } else {
                            // connectionState is set before connect runs the purchase query, so
                            // code that reads it sees the new value during the query.
                            BillingManager.connectionState = 2;
                            BillingClient client = BillingManager.billingClient;
                            ValueAction listener = new ValueAction(6, null);
                            BillingManager.connect(new PurchaseQueryTask(8, listener));
                        }
                        return unit;
                    }
                case 3:
                    ResultKt.throwOnFailure(value);
                    Toast.makeText((BaseActivity) captured, "Done", Toast.LENGTH_SHORT).show();
                    return Unit.INSTANCE;
                case 4:
                    {
                        ResultKt.throwOnFailure(value);
                        // Parses bytes that another thread appends to rxQueue. Bytes after the
                        // last carriage return stay in rxBuffer between chunks.
                        CanableAdapter reader = (CanableAdapter) captured;
                        // stopped is tested only after a pass finishes. While acquire is blocked,
                        // setting stopped has no effect until a permit arrives.
                        while (!reader.stopped) {
                            reader.stopSignal.acquire();
                            // The whole queue is swapped for a new empty list under rxLock.
                            // Producers can then keep adding while this loop parses the old list
                            // without the lock.
                            reader.rxLock.lock();
                            ArrayList list = reader.rxQueue;
                            reader.rxQueue = new ArrayList<>();
                            reader.rxLock.unlock();
                            for (byte[] chunk : (ArrayList<byte[]>) list) {
                                try {
                                    // carry is the unterminated tail from earlier chunks, for
                                    // example "C" left over from "AB\rC".
                                    byte[] carry = reader.rxBuffer;
                                    if (carry.length != 0) {
                                        chunk = ArraysKt.plus(carry, chunk);
                                    }
                                    // parseFrames takes offsets into reader.rxBuffer, so the buffer
                                    // must hold the joined bytes before splitting.
                                    reader.rxBuffer = chunk;
                                    int length = chunk.length;
                                    int pos = 0;
                                    int lineStart = 0;
                                    // split on carriage returns, keeping any unterminated tail for the next chunk
                                    while (pos < length) {
                                        // 13 is a carriage return. For "AB\rC", parseFrames(0, 2)
                                        // is called and "C" stays buffered.
                                        if (chunk[pos] != 13) {
                                            pos++;
                                            continue;
                                        }
                                        // Consecutive carriage returns, as in "A\r\rB", give an
                                        // empty line. That line is skipped, so parseFrames never
                                        // gets a zero-length range.
                                        if (lineStart != pos) {
                                            reader.parseFrames(lineStart, pos);
                                        }
                                        lineStart = pos + 1;
                                        pos = lineStart;
                                    }
                                    // If lineStart is 0, no carriage return was found, and reader.rxBuffer
                                    // already holds all of chunk.
                                    if (lineStart == length) {
                                        reader.rxBuffer = new byte[0];
                                    } else if (lineStart != 0) {
                                        reader.rxBuffer = Arrays.copyOfRange(chunk, lineStart, length);
                                    }
                                    // A tail longer than 10000 bytes, such as a stream with no
                                    // carriage return, makes the reader call postClose with code
                                    // 1.
                                    if (reader.rxBuffer.length > 10000) {
                                        reader.postClose("Error too long", 1);
                                    }
                                } catch (Throwable e) {
                                    // When parsing fails, the buffered bytes are dropped, so the
                                    // next chunk starts with nothing carried.
                                    reader.rxBuffer = new byte[0];
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    }
                case 5:
                    {
                        ResultKt.throwOnFailure(value);
                        CandlelightVariant adapter = (CandlelightVariant) captured;
                        // A single UsbRequest is queued again for every read. It is closed after
                        // the loop, or before a failed postClose is rethrown.
                        UsbRequest request = new UsbRequest();
                        try {
                            byte[] carry = new byte[0];
                            byte[] readBuffer = new byte[16384];
                            ByteBuffer buffer = ByteBuffer.wrap(readBuffer);
                            // Binds the request to the connection and inEndpoint. This must happen
                            // before the first queue call.
                            request.initialize(adapter.connection, adapter.inEndpoint);
                            while (true) {
                                UsbDeviceConnection connection = adapter.connection;
                                // The connection is reread on every pass, so clearing
                                // adapter.connection from elsewhere is the only way this loop ends
                                // without an exception.
                                if (connection == null) {
                                    break;
                                }
                                ((Buffer) buffer).position(0);
                                // After a completed read, UsbRequest moves the buffer position
                                // forward by the number of bytes received. Setting the position to
                                // 0 first makes the count start from zero.
                                request.queue(buffer, 16384);
                                // A null result means the wait failed. The loop then queues again,
                                // keeping carry unchanged.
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
                                byte[] data;
                                if (position == 16384) {
                                    // A full read uses readBuffer without copying. This is still sound
                                    // because any bytes kept past this loop are copied out, and
                                    // the next queue refills readBuffer.
                                    data = readBuffer;
                                } else {
                                    data = Arrays.copyOfRange(readBuffer, 0, position);
                                }
                                if (carry.length != 0) {
                                    data = ArraysKt.plus(carry, data);
                                }
                                int offset;
                                // Fewer than 20 bytes means nothing is parsed, and the whole of
                                // data is carried over.
                                if (data.length >= 20) {
                                    int delivered = adapter.flags != 0L ? 1 : 0;
                                    offset = 0;
                                    // 20-byte frames: little-endian echo id, little-endian CAN id, length byte, data after a 12-byte header
                                    while (true) {
                                        // recordEnd is the end of the current 20-byte record. With 45
                                        // bytes, records at 0 and 20 are parsed, and the 5 bytes
                                        // from 40 on are carried into the next read.
                                        int recordEnd = offset + 20;
                                        if (recordEnd > data.length) {
                                            break;
                                        }
                                        long currentTimeMillis = System.currentTimeMillis();
                                        // This assembles four bytes in little-endian order, so FF
                                        // FF FF FF gives -1. Only records with this field equal to
                                        // -1 and bit 0x20000000 of canId clear are delivered.
                                        int echoId = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)
                                                + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
                                        int canId = (data[offset + 4] & 0xff) + ((data[offset + 5] & 0xff) << 8)
                                                + ((data[offset + 6] & 0xff) << 16) + ((data[offset + 7] & 0xff) << 24);
                                        // The length byte is unsigned, from 0 to 255. It is not
                                        // checked against the 8 bytes that remain in the record.
                                        int dataLength = data[offset + 8] & 0xff;
                                        // offset now points 12 bytes into the record. The record's
                                        // last 8 bytes follow from there.
                                        offset += 12;
                                        // Copies dataLength bytes starting 12 bytes into the record. If dataLength
                                        // runs past the end of data, copyOfRange pads with zeros
                                        // rather than throwing.
                                        byte[] payload = Arrays.copyOfRange(data, offset, dataLength + offset);
                                        if ((0x20000000 & canId) == 0 && echoId == -1) {
                                            // The mask keeps the low 29 bits of canId, for example
                                            // 0x9ABCDEF0 becomes 0x1ABCDEF0.
                                            adapter.postEvent(new ReceivedFrame(0x1fffffff & canId, currentTimeMillis, payload));
                                            if (delivered == 0) {
                                                delivered = 1;
                                            }
                                        }
                                        // The next record always starts 20 bytes after this one,
                                        // whatever dataLength was.
                                        offset = recordEnd;
                                    }
                                } else {
                                    offset = 0;
                                }
                                // When data is an exact multiple of 20 bytes, such as 40, nothing
                                // is carried.
                                if (offset == data.length) {
                                    carry = new byte[0];
                                    continue;
                                }
                                carry = Arrays.copyOfRange(data, offset, data.length);
                            }
                        } catch (Throwable e) {
                            try {
                                // Any failure in the read loop, including the AssertionError
                                // above, ends the loop and is reported with code 1. If reporting
                                // itself throws, the request is closed first and that second error
                                // is rethrown.
                                adapter.postClose("Failed candlelight read " + e, 1);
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
                        // The job only resets these two fields of the link. Nothing else is
                        // touched.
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
                            // Flag 64 is PackageManager.GET_SIGNATURES, which fills the signatures
                            // array of the returned PackageInfo.
                            Signature[] signatures = AppUtils.getPackageInfoCompat(packageManager, (context2 == null ? null : context2).getPackageName(),
                                    64L).signatures;
                            // A null or empty signature list counts as a mismatch, the same as a
                            // wrong digest.
                            if (signatures != null && signatures.length != 0) {
                                // Only the first signature is hashed. Its 32-byte SHA-256 digest
                                // must match the fixed array byte for byte.
                                equals = Arrays.equals(MessageDigest.getInstance("SHA256")
                                        .digest(signatures[0].toByteArray()),
                                        new byte[]{4, 21, 3, 101, -2, -92, -120, 39, 120, -39, -97, -71, 1, -119, 112,
                                        105, 98, -33, -77, 107, -3, -2, 86, 1, -64, -7, 53, 116, 118, -114, -32, 39});
                            } else {
                                equals = false;
                            }
                        } catch (Throwable e) {
                            // Any failure counts as a mismatch and leads to the install dialog,
                            // for example a missing package or an unavailable digest algorithm.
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
                            // A null or empty statusMessage shows "Failed". Any other value is
                            // shown as it is.
                            builder.setMessage((statusMessage == null || statusMessage.length() == 0 ? 1 : zero) != 0 ? "Failed" : BillingManager.statusMessage);
                            builder.setNegativeButton("Close", null);
                            builder.show();
                        }
                        return Unit.INSTANCE;
                    }
            }
        } catch (Throwable undeclared) {
            // The caught throwable is passed on unchanged, checked exceptions included, instead of
            // being wrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * Each call builds a new instance through create and runs its body synchronously, passing and
     * returning Unit.INSTANCE.
     */
    @Override
    public final Object invoke(Object scope, Object completion) {
        // All branches do the same thing. Each calls create, so captured is cast to its job's type
        // before the job runs.
        switch (caseId) {
            case 0:
                {
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) completion);
                    Unit unit = Unit.INSTANCE;
                    // The job's return value is discarded. invoke always returns Unit.INSTANCE,
                    // and any throwable from the job propagates to the caller.
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 1:
                {
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) completion);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 2:
                {
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) completion);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 3:
                {
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) completion);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 4:
                {
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) completion);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 5:
                {
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) completion);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            case 6:
                {
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) completion);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    BackgroundCoroutine coroutine = (BackgroundCoroutine) create(scope, (Continuation) completion);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
        }
    }

    /**
     * The unchecked cast lets a checked exception leave invokeSuspend without being declared. The return type
     * lets callers write "throw rethrow(...)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
