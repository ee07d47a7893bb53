package app.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import app.util.AppHolder;
import app.util.AppUtils;
import app.util.HexUtil;

import app.common.AppActionCoroutine;

import kotlin.collections.ArraysKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/**
 * Kind 0 handles the endpoint inbox, both received frames and queued sends; any other kind drains
 * the transmit queue.
 */
public final class IsoTpWorker implements Runnable {

    public final int kind;

    public final IsoTpEndpoint endpoint;

    public IsoTpWorker(IsoTpEndpoint endpoint, int kind) {
        super();
        this.kind = kind;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        try {
            switch (this.kind) {

                default:
                    {
                        IsoTpEndpoint isoTpEndpoint = this.endpoint;
                        AppUtils.raiseThreadPriority();
                        // stopped is checked only after a permit arrives, so a blocked worker
                        // exits only after the next release.
                        while (!isoTpEndpoint.stopped) {
                            isoTpEndpoint.writeSignal.acquire();
                            isoTpEndpoint.writeLock.lock();
                            ArrayList<RawFrame> arrayList = isoTpEndpoint.writeQueue;
                            // Swapping in a new list takes every queued frame at once, so frames
                            // go out without holding txLock; later permits may find an empty list.
                            isoTpEndpoint.writeQueue = new ArrayList<>();
                            isoTpEndpoint.writeLock.unlock();
                            for (RawFrame rawFrame : arrayList) {
                                isoTpEndpoint.writeFrame(rawFrame);
                            }
                        }
                        return;
                    }

                case 0:
                    {
                        IsoTpEndpoint isoTpEndpoint2 = this.endpoint;
                        AppUtils.raiseThreadPriority();
                        // Each frameSignal permit pairs with one inbox entry, taken from index 0
                        // in arrival order.
                        while (!isoTpEndpoint2.stopped) {
                            isoTpEndpoint2.eventSignal.acquire();
                            isoTpEndpoint2.eventLock.lock();
                            CanMessage canMessage = (CanMessage) isoTpEndpoint2.events.remove(0);
                            isoTpEndpoint2.eventLock.unlock();
                            if (canMessage instanceof ReceivedFrame) {
                                ReceivedFrame receivedFrame = (ReceivedFrame) canMessage;
                                long timestamp = receivedFrame.timestamp;
                                int rxId = receivedFrame.canId;
                                byte[] data = receivedFrame.data;
                                // A lastTimestamp of 0 means no frame seen yet; the first
                                // reception posts two packetRecv events.
                                if (isoTpEndpoint2.lastActivity == 0L) {
                                    CoroutineScope scope = AppHolder.secondaryTask;
                                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AppActionCoroutine("canable_packetRecv", "1", null, 8));
                                    CoroutineScope scope2 = AppHolder.secondaryTask;
                                    BuildersKt.launch(scope2, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AppActionCoroutine("canable_packetRecv", null, null, 7));
                                }
                                isoTpEndpoint2.lastActivity = timestamp;
                                // Frames from other ids only feed errorStats and
                                // skip rxStats.
                                if (rxId != isoTpEndpoint2.rxId) {
                                    isoTpEndpoint2.errorStats.record(timestamp);
                                    continue;
                                } else if (!isoTpEndpoint2.paddingEnabled) {
                                    DeviceLink deviceLink = isoTpEndpoint2.link;
                                    if (deviceLink != null) {
                                        deviceLink.lastTime = receivedFrame.timestamp;
                                        ReentrantLock reentrantLock = deviceLink.lock;
                                        reentrantLock.lock();
                                        deviceLink.pending.add(receivedFrame);
                                        reentrantLock.unlock();
                                        // The frame is added under the lock before the permit is
                                        // released, so a waiter that acquires always finds it.
                                        deviceLink.signal.release();
                                    }
                                } else {
                                    HashMap<Integer, ReassemblyBuffer> hashMap = isoTpEndpoint2.buffers;
                                    try {
                                        // Any exception while parsing, such as a frame shorter
                                        // than its header, drops that frame.
                                        byte pci = data[0];
                                        // The high nibble of byte 0 is the ISO-TP frame type: 0
                                        // single, 16 first, 32 consecutive, 48 flow control.
                                        int frameType = pci & 0xf0;
                                        if (frameType != 0) {
                                            if (frameType != 16) {
                                                if (frameType != 32) {
                                                    if (frameType == 48) {
                                                        isoTpEndpoint2.sendConsecutiveFrames(data);
                                                    }
                                                } else {
                                                    // consecutive frame
                                                    ReassemblyBuffer buffer = hashMap.get(rxId);
                                                    // A consecutive frame with no first frame pending
                                                    // for this id is ignored.
                                                    if (buffer != null) {
                                                        int totalLength = buffer.totalLength;
                                                        int sequence = data[0] & 0xf;
                                                        // Copies at most the bytes still missing, e.g. total
                                                        // 20 with 6 held copies 7 from an 8-byte frame, then
                                                        // 7, then 0.
                                                        byte[] chunk = Arrays.copyOfRange(data, 1, Math.min(totalLength - buffer.data.length, data.length - 1) + 1);
                                                        int nextIndex = buffer.nextIndex;
                                                        // An out-of-order frame is dropped without
                                                        // resetting; later frames must still carry the
                                                        // expected index.
                                                        if (sequence == nextIndex) {
                                                            // sequence numbers are 4 bits and wrap around
                                                            nextIndex = (nextIndex + 1) & 0xf;
                                                            buffer.nextIndex = nextIndex;
                                                            // The message completes once totalLength bytes are
                                                            // held; removing the buffer lets the next first
                                                            // frame start fresh.
                                                            if ((buffer.data = ArraysKt.plus(buffer.data, chunk)).length >= totalLength) {
                                                                hashMap.remove(Integer.valueOf(rxId));
                                                                byte[] complete = buffer.data;
                                                                DeviceLink deviceLink3 = isoTpEndpoint2.link;
                                                                if (deviceLink3 != null) {
                                                                    ReceivedFrame assembled = new ReceivedFrame(rxId, timestamp, complete);
                                                                    deviceLink3.lastTime = timestamp;
                                                                    ReentrantLock reentrantLock = deviceLink3.lock;
                                                                    reentrantLock.lock();
                                                                    deviceLink3.pending.add(assembled);
                                                                    reentrantLock.unlock();
                                                                    deviceLink3.signal.release();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // first frame: answer with flow control, then start reassembly
                                                int flowId = isoTpEndpoint2.canId;
                                                // A request id in 2015..2023 sends flow control to
                                                // the reply id minus 8, e.g. reply 0x7E8 gives
                                                // 0x7E0.
                                                if (2015 <= flowId && flowId < 2024) {
                                                    flowId = rxId - 8;
                                                }
                                                // Flow control goes out before reassembly starts.
                                                isoTpEndpoint2.queueFrame(isoTpEndpoint2.extendedFrame ? IsoTpEndpoint.FLOW_CONTROL_PADDED : IsoTpEndpoint.FLOW_CONTROL, flowId);
                                                // The length has 12 bits, the low nibble of byte 0
                                                // plus byte 1, e.g. 0x10 0x14 gives 20.
                                                int totalLength = ((data[0] & 0xf) << 8) + (data[1] & 0xff);
                                                // The first chunk starts at byte 2 and holds at most
                                                // totalLength bytes; an 8-byte frame carries 6.
                                                byte[] firstChunk = Arrays.copyOfRange(data, 2, Math.min(totalLength, data.length - 2) + 2);
                                                // A new first frame replaces any unfinished
                                                // reassembly for this id.
                                                if (hashMap.get(rxId) != null) {
                                                    hashMap.remove(Integer.valueOf(rxId));
                                                }
                                                hashMap.put(rxId, new ReassemblyBuffer(firstChunk, totalLength));
                                            }
                                        } else {
                                            // single frame
                                            byte[] payload = Arrays.copyOfRange(data, 1, Math.min(pci & 0xf, data.length - 1) + 1);
                                            // The payload length was the low nibble, limited by
                                            // the frame size; a single frame also abandons
                                            // unfinished reassembly for this id.
                                            if (hashMap.get(rxId) != null) {
                                                hashMap.remove(Integer.valueOf(rxId));
                                            }
                                            DeviceLink deviceLink2 = isoTpEndpoint2.link;
                                            if (deviceLink2 != null) {
                                                ReceivedFrame single = new ReceivedFrame(rxId, timestamp, payload);
                                                deviceLink2.lastTime = timestamp;
                                                ReentrantLock reentrantLock = deviceLink2.lock;
                                                reentrantLock.lock();
                                                deviceLink2.pending.add(single);
                                                reentrantLock.unlock();
                                                deviceLink2.signal.release();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        // malformed frames are ignored
                                    }
                                }
                                // Every frame from rxId is recorded here, including ones dropped
                                // as malformed or out of sequence.
                                isoTpEndpoint2.rxStats.record(timestamp);
                                continue;
                            }
                            if (canMessage instanceof RawFrame) {
                                RawFrame rawFrame = (RawFrame) canMessage;
                                byte[] data = rawFrame.data;
                                // A raw send while a segmented send awaits flow control throws
                                // AssertionError and ends this worker.
                                if (isoTpEndpoint2.pendingTransfer != null) {
                                    throw new AssertionError("canfd should not be waiting for flow");
                                }
                                isoTpEndpoint2.queueFrame(data, rawFrame.canId);
                                continue;
                            }
                            if (canMessage instanceof SingleFrame) {
                                SingleFrame singleFrame = (SingleFrame) canMessage;
                                byte[] data = singleFrame.data;
                                int canId = singleFrame.canId;
                                // Up to 7 bytes fit after the one-byte length header;
                                // extendedFrame pads the data through padBytes first.
                                if (data.length <= 7) {
                                    // Clearing pendingSend abandons any segmented send still
                                    // waiting for flow control.
                                    isoTpEndpoint2.pendingTransfer = null;
                                    byte[] header = {(byte) data.length};
                                    if (isoTpEndpoint2.extendedFrame) {
                                        data = HexUtil.padBytes(data, 7);
                                    }
                                    isoTpEndpoint2.queueFrame(ArraysKt.plus(header, data), canId);
                                    continue;
                                }
                                // longer payloads start with a first frame and wait for flow control
                                isoTpEndpoint2.pendingTransfer = singleFrame;
                                isoTpEndpoint2.transferOffset = 0;
                                isoTpEndpoint2.sequenceNumber = 0;
                                // The first frame carries type 0x10, 12 length bits and the first
                                // 6 bytes, e.g. 20 bytes gives 0x10 0x14.
                                isoTpEndpoint2.queueFrame(ArraysKt.plus(new byte[]{(byte) (data.length >> 8 & 0xf | 0x10), (byte) data.length},
                                        Arrays.copyOfRange(data, 0, 6)), canId);
                                // transferOffset 6 and sequenceNumber 1 make the next consecutive frame index
                                // 1, matching the receiver's start.
                                isoTpEndpoint2.transferOffset += 6;
                                isoTpEndpoint2.sequenceNumber++;
                                continue;
                            }
                            if (canMessage instanceof ErrorMessage) {
                                isoTpEndpoint2.handleClose((ErrorMessage) canMessage);
                                continue;
                            }
                            if (canMessage instanceof ControlMessage) {
                                isoTpEndpoint2.handleControl((ControlMessage) canMessage);
                                continue;
                            }
                            if (canMessage instanceof DeviceMessage) {
                                DeviceMessage deviceMessage = (DeviceMessage) canMessage;
                                isoTpEndpoint2.open(deviceMessage.device);
                            }
                        }
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // InterruptedException from a blocked acquire ends the thread through here.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
