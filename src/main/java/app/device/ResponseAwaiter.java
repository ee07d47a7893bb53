package app.device;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Sends one request through the owner endpoint and waits on the link queue for a reply with the
 * expected id.
 */
public final class ResponseAwaiter extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DeviceLink connection;
    public final long timeoutMs;
    public final int canId;
    public final int frameLength;
    public final byte[] payload;
    public final boolean extendedFrame;
    public final boolean paddingEnabled;
    public final boolean checkHeader;

    public ResponseAwaiter(DeviceLink deviceLink, long timeoutMs, int canId, int frameLength, byte[] payload, boolean extendedFrame, boolean paddingEnabled, boolean checkHeader, Continuation continuation) {
        super(2, continuation);
        this.connection = deviceLink;
        this.timeoutMs = timeoutMs;
        this.canId = canId;
        this.frameLength = frameLength;
        this.payload = payload;
        this.extendedFrame = extendedFrame;
        this.paddingEnabled = paddingEnabled;
        this.checkHeader = checkHeader;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ResponseAwaiter(this.connection, this.timeoutMs, this.canId, this.frameLength, this.payload, this.extendedFrame, this.paddingEnabled, this.checkHeader, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            DeviceLink deviceLink = this.connection;
            ArrayList<ReceivedFrame> pending = deviceLink.pending;
            Semaphore semaphore = deviceLink.signal;
            ReentrantLock reentrantLock = deviceLink.lock;
            ResultKt.throwOnFailure(obj);
            int requestId = this.canId;
            deviceLink.requestId = requestId;
            int expectedId;
            // A nonzero frameLength is the expected reply id; zero means request id plus 9: the
            // OBD broadcast 0x7DF (sendQuery) expects the first ECU's reply on 0x7E8.
            if (this.frameLength != 0) {
                expectedId = this.frameLength;
            } else {
                expectedId = requestId + 9;
            }
            System.currentTimeMillis();
            long timeout = this.timeoutMs;
            // An unbounded timeout gets three attempts of 3000 ms each; any other timeout gets one
            // attempt of timeoutMs.
            int attempts = timeout == Long.MAX_VALUE ? 3 : 1;
            ReceivedFrame receivedFrame = null;
            int attempt = 0;
            while (true) {
                int nextAttempt = attempt + 1;
                // When all attempts time out, this returns null.
                if (attempt >= attempts) {
                    return null;
                }
                // drop anything that arrived before this request
                while (semaphore.tryAcquire()) {
                    // Each permit stands for one queued frame, so taking index 0 per permit keeps
                    // queue and semaphore in step.
                    reentrantLock.lock();
                    pending.remove(0);
                    reentrantLock.unlock();
                }
                IsoTpEndpoint isoTpEndpoint = deviceLink.owner;
                isoTpEndpoint.canId = requestId;
                isoTpEndpoint.extendedFrame = this.extendedFrame;
                isoTpEndpoint.rxId = expectedId;
                // paddingEnabled selects ISO-TP framing through SingleFrame; otherwise the payload
                // goes out as one RawFrame.
                boolean isoTp = isoTpEndpoint.paddingEnabled = this.paddingEnabled;
                if (isoTp) {
                    isoTpEndpoint.postEvent(new SingleFrame(this.payload, requestId));
                } else {
                    isoTpEndpoint.postEvent(new RawFrame(this.payload, requestId));
                }
                while (true) {
                    long waitMs;
                    if (timeout == Long.MAX_VALUE) {
                        waitMs = 3000L;
                    } else {
                        waitMs = timeout;
                    }
                    // A timed-out wait ends this attempt and the request is sent again.
                    if (!semaphore.tryAcquire(waitMs, TimeUnit.MILLISECONDS)) {
                        attempt = nextAttempt;
                        break;
                    }
                    reentrantLock.lock();
                    receivedFrame = pending.remove(0);
                    reentrantLock.unlock();
                    int frameId = receivedFrame.canId;
                    // Frames with another id are discarded, and the wait restarts in full, so one
                    // attempt can outlast its timeout.
                    if (frameId == expectedId) {
                        if (!this.checkHeader || frameId != this.frameLength) {
                            return receivedFrame;
                        }
                        // keep waiting while the reply is 7F <service> 78 (response pending)
                        byte[] data = receivedFrame.data;
                        if (data[0] != 127 || data[1] != this.payload[0] || data[2] != 120) {
                            return receivedFrame;
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as InterruptedException propagate unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((ResponseAwaiter) create(obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * Throws any Throwable without declaring it, using the unchecked generic cast.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
