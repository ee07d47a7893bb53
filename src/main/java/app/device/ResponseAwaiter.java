/*
 * Sends one request through the link's owning IsoTpEndpoint and blocks the calling thread until a
 * reply arrives on the expected id or the attempts run out. Each attempt drops stale frames,
 * points the endpoint at the request id, reply id, padding and framing mode, and posts the
 * payload. It then takes frames one permit at a time, discarding any from other ids. A
 * Long.MAX_VALUE timeout means three attempts of 3000 ms; any other value means one attempt of
 * that length. The result is the matching ReceivedFrame, or null.
 */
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

public final class ResponseAwaiter extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DeviceLink connection;
    public final long timeoutMs;
    public final int canId;
    public final int replyId;
    public final byte[] payload;
    public final boolean padFrames;
    public final boolean isoTp;
    public final boolean checkHeader;

    public ResponseAwaiter(DeviceLink link, long timeoutMs, int canId, int replyId, byte[] payload, boolean padFrames, boolean isoTp, boolean checkHeader, Continuation continuation) {
        super(2, continuation);
        this.connection = link;
        this.timeoutMs = timeoutMs;
        this.canId = canId;
        this.replyId = replyId;
        this.payload = payload;
        this.padFrames = padFrames;
        this.isoTp = isoTp;
        this.checkHeader = checkHeader;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Copies every request parameter, so invoke runs a fresh instance per call.
        return new ResponseAwaiter(this.connection, this.timeoutMs, this.canId, this.replyId, this.payload, this.padFrames, this.isoTp, this.checkHeader, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            DeviceLink link = this.connection;
            ArrayList<ReceivedFrame> pending = link.pending;
            Semaphore signal = link.signal;
            ReentrantLock lock = link.lock;
            ResultKt.throwOnFailure(result);
            int requestId = this.canId;
            link.requestId = requestId;
            int expectedId;
            // A nonzero replyId is the expected reply id; zero means request id plus 9: the
            // OBD broadcast 0x7DF (sendQuery) expects the first ECU's reply on 0x7E8.
            if (this.replyId != 0) {
                expectedId = this.replyId;
            } else {
                expectedId = requestId + 9;
            }
            System.currentTimeMillis();
            long timeout = this.timeoutMs;
            // E.g. Long.MAX_VALUE gives 3 attempts, each resending and waiting 3000 ms, while
            // timeoutMs 500 gives one 500 ms wait.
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
                while (signal.tryAcquire()) {
                    // Each permit stands for one queued frame, so taking index 0 per permit keeps
                    // queue and signal in step.
                    lock.lock();
                    pending.remove(0);
                    lock.unlock();
                }
                // Endpoint settings are rewritten on every attempt before the request is posted,
                // so the inbox worker filters and frames by this request's values.
                IsoTpEndpoint endpoint = link.owner;
                endpoint.canId = requestId;
                endpoint.padFrames = this.padFrames;
                endpoint.rxId = expectedId;
                // isoTp selects ISO-TP framing through SingleFrame; otherwise the payload
                // goes out as one RawFrame.
                boolean isoTp = endpoint.isoTp = this.isoTp;
                if (isoTp) {
                    endpoint.postEvent(new SingleFrame(this.payload, requestId));
                } else {
                    endpoint.postEvent(new RawFrame(this.payload, requestId));
                }
                while (true) {
                    long waitMs;
                    if (timeout == Long.MAX_VALUE) {
                        waitMs = 3000L;
                    } else {
                        waitMs = timeout;
                    }
                    // A timeout ends this attempt; the outer loop then drains and resends.
                    if (!signal.tryAcquire(waitMs, TimeUnit.MILLISECONDS)) {
                        attempt = nextAttempt;
                        break;
                    }
                    lock.lock();
                    // Each frame taken restarts the wait at the full waitMs, so frames on other
                    // ids can stretch an attempt past its timeout.
                    receivedFrame = pending.remove(0);
                    lock.unlock();
                    int frameId = receivedFrame.canId;
                    if (frameId == expectedId) {
                        // The pending-reply check applies only when checkHeader is set and replyId
                        // was given; with replyId 0 the frame is returned at once.
                        if (!this.checkHeader || frameId != this.replyId) {
                            return receivedFrame;
                        }
                        // keep waiting while the reply is 7F <service> 78 (response pending)
                        byte[] data = receivedFrame.data;
                        // A pending reply uses up no attempt, and waiting continues without a
                        // resend. Data shorter than 3 bytes throws, and the exception leaves
                        // through rethrow.
                        if (data[0] != 127 || data[1] != this.payload[0] || data[2] != 120) {
                            return receivedFrame;
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Exceptions, including checked ones such as InterruptedException, are rethrown
            // unchanged.
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Runs the copy's body at once on the calling thread and returns its frame or null.
        return ((ResponseAwaiter) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
