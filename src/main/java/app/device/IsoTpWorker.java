/*
 * Runs one of two loops on an IsoTpEndpoint until its stopped flag is set: kind 0 processes the
 * event inbox and any other kind drains writeQueue. The inbox loop takes one message per
 * eventSignal permit and dispatches it by type. Received frames are filtered by rxId and, in
 * ISO-TP mode, reassembled from single, first and consecutive frames. Finished messages go onto
 * the DeviceLink's pending list together with a signal permit. Outgoing requests become queued
 * frames, and error, control and device messages go to handleClose, handleControl and open.
 */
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
import kotlinx.coroutines.CoroutineStart;

public final class IsoTpWorker implements Runnable {

    /**
     * Selects the loop: 0 is the inbox loop, and every other value is the writer loop.
     */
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
                        IsoTpEndpoint endpoint = this.endpoint;
                        AppUtils.raiseThreadPriority();
                        // stopped is read only before each wait, so a loop blocked on its
                        // semaphore ends only after one more permit or an interrupt.
                        while (!endpoint.stopped) {
                            endpoint.writeSignal.acquire();
                            endpoint.writeLock.lock();
                            ArrayList<RawFrame> frames = endpoint.writeQueue;
                            // Swapping in a new list takes every queued frame at once, so frames
                            // go out without holding writeLock; later permits may find an empty list.
                            endpoint.writeQueue = new ArrayList<>();
                            endpoint.writeLock.unlock();
                            for (RawFrame frame : frames) {
                                // Frames are written in the order they were queued.
                                endpoint.writeFrame(frame);
                            }
                        }
                        return;
                    }

                case 0:
                    {
                        IsoTpEndpoint endpoint = this.endpoint;
                        AppUtils.raiseThreadPriority();
                        // Each eventSignal permit pairs with one inbox entry, taken from index 0
                        // in arrival order.
                        while (!endpoint.stopped) {
                            endpoint.eventSignal.acquire();
                            endpoint.eventLock.lock();
                            CanMessage canMessage = (CanMessage) endpoint.events.remove(0);
                            endpoint.eventLock.unlock();
                            if (canMessage instanceof ReceivedFrame) {
                                ReceivedFrame receivedFrame = (ReceivedFrame) canMessage;
                                long timestamp = receivedFrame.timestamp;
                                int rxId = receivedFrame.canId;
                                byte[] data = receivedFrame.data;
                                // A lastActivity of 0 means no frame seen yet; the first
                                // reception posts two packetRecv events.
                                if (endpoint.lastActivity == 0L) {
                                    BuildersKt.launch(AppHolder.secondaryTask, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AppActionCoroutine("canable_packetRecv", "1", null, 8));
                                    BuildersKt.launch(AppHolder.secondaryTask, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AppActionCoroutine("canable_packetRecv", null, null, 7));
                                }
                                endpoint.lastActivity = timestamp;
                                // Frames from other ids only feed errorStats and
                                // skip rxStats.
                                if (rxId != endpoint.rxId) {
                                    endpoint.errorStats.record(timestamp);
                                    continue;
                                } else if (!endpoint.isoTp) {
                                    // Raw mode hands the frame bytes to the link unparsed;
                                    // link.lock guards pending, and each add is paired with one
                                    // signal permit.
                                    DeviceLink link = endpoint.link;
                                    if (link != null) {
                                        link.lastTime = receivedFrame.timestamp;
                                        ReentrantLock lock = link.lock;
                                        lock.lock();
                                        link.pending.add(receivedFrame);
                                        lock.unlock();
                                        link.signal.release();
                                    }
                                } else {
                                    // Reassembly state is kept per sender id. A buffer lives from
                                    // a first frame until it reaches its declared length, or until
                                    // a newer first or single frame on the same id replaces it.
                                    HashMap<Integer, ReassemblyBuffer> buffers = endpoint.buffers;
                                    try {
                                        byte pci = data[0];
                                        // The high nibble of byte 0 is the ISO-TP frame type: 0x00
                                        // single, 0x10 first, 0x20 consecutive and 0x30 flow
                                        // control. Any other type is dropped.
                                        int frameType = pci & 0xf0;
                                        if (frameType != 0) {
                                            if (frameType != 16) {
                                                if (frameType != 32) {
                                                    if (frameType == 48) {
                                                        // A flow-control frame from the peer is passed whole
                                                        // to sendConsecutiveFrames.
                                                        endpoint.sendConsecutiveFrames(data);
                                                    }
                                                } else {
                                                    // consecutive frame
                                                    ReassemblyBuffer buffer = buffers.get(rxId);
                                                    // A consecutive frame with no buffer for its id,
                                                    // meaning no first frame was seen, is dropped.
                                                    if (buffer != null) {
                                                        int totalLength = buffer.totalLength;
                                                        int sequence = data[0] & 0xf;
                                                        // Takes at most the bytes still missing. E.g. with
                                                        // totalLength 20, 6 bytes buffered and an 8-byte
                                                        // frame, it copies min(14, 7) = 7 bytes, and the
                                                        // next such frame copies the last 7.
                                                        byte[] chunk = Arrays.copyOfRange(data, 1, Math.min(totalLength - buffer.data.length, data.length - 1) + 1);
                                                        int nextIndex = buffer.nextIndex;
                                                        // An out-of-order frame is dropped without touching
                                                        // the buffer, so reassembly waits for the expected
                                                        // index again.
                                                        if (sequence == nextIndex) {
                                                            // sequence numbers are 4 bits and wrap around
                                                            nextIndex = (nextIndex + 1) & 0xf;
                                                            buffer.nextIndex = nextIndex;
                                                            // Once the buffer reaches totalLength it is removed
                                                            // and the whole message is delivered like a single
                                                            // frame, stamped with the last frame's time.
                                                            if ((buffer.data = ArraysKt.plus(buffer.data, chunk)).length >= totalLength) {
                                                                buffers.remove(Integer.valueOf(rxId));
                                                                byte[] complete = buffer.data;
                                                                DeviceLink link = endpoint.link;
                                                                if (link != null) {
                                                                    ReceivedFrame assembled = new ReceivedFrame(rxId, timestamp, complete);
                                                                    link.lastTime = timestamp;
                                                                    ReentrantLock lock = link.lock;
                                                                    lock.lock();
                                                                    link.pending.add(assembled);
                                                                    lock.unlock();
                                                                    link.signal.release();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // first frame: answer with flow control, then start reassembly
                                                int flowId = endpoint.canId;
                                                // For request ids 2015 to 2023, flow control goes to
                                                // the reply id minus 8, e.g. request 2015 with a
                                                // reply on 2024 sends it on 2016. Any other request
                                                // id gets flow control on that id itself.
                                                if (2015 <= flowId && flowId < 2024) {
                                                    flowId = rxId - 8;
                                                }
                                                // Flow control is queued before the buffer is
                                                // created, and padFrames picks the padded variant.
                                                endpoint.queueFrame(endpoint.padFrames ? IsoTpEndpoint.FLOW_CONTROL_PADDED : IsoTpEndpoint.FLOW_CONTROL, flowId);
                                                // The length is 12 bits, the low nibble of byte 0
                                                // followed by byte 1, e.g. 0x10 0x14 gives 20.
                                                int totalLength = ((data[0] & 0xf) << 8) + (data[1] & 0xff);
                                                // Byte 2 onward is the first chunk, capped by the
                                                // declared length; an 8-byte frame gives 6 bytes.
                                                byte[] firstChunk = Arrays.copyOfRange(data, 2, Math.min(totalLength, data.length - 2) + 2);
                                                if (buffers.get(rxId) != null) {
                                                    buffers.remove(Integer.valueOf(rxId));
                                                }
                                                buffers.put(rxId, new ReassemblyBuffer(firstChunk, totalLength));
                                            }
                                        } else {
                                            // single frame
                                            byte[] payload = Arrays.copyOfRange(data, 1, Math.min(pci & 0xf, data.length - 1) + 1);
                                            // A single frame abandons any reassembly in progress
                                            // for the same id.
                                            if (buffers.get(rxId) != null) {
                                                buffers.remove(Integer.valueOf(rxId));
                                            }
                                            DeviceLink link = endpoint.link;
                                            if (link != null) {
                                                ReceivedFrame single = new ReceivedFrame(rxId, timestamp, payload);
                                                link.lastTime = timestamp;
                                                ReentrantLock lock = link.lock;
                                                lock.lock();
                                                link.pending.add(single);
                                                lock.unlock();
                                                link.signal.release();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        // malformed frames are ignored
                                    }
                                }
                                // rxStats counts every frame on rxId, including ones that were
                                // dropped or failed to parse.
                                endpoint.rxStats.record(timestamp);
                                continue;
                            }
                            if (canMessage instanceof RawFrame) {
                                RawFrame rawFrame = (RawFrame) canMessage;
                                byte[] data = rawFrame.data;
                                // A raw send while a segmented send awaits flow control breaks an
                                // invariant; the error leaves run and ends this worker.
                                if (endpoint.pendingTransfer != null) {
                                    throw new AssertionError("canfd should not be waiting for flow");
                                }
                                // Raw payloads go out as given, with no header or padding.
                                endpoint.queueFrame(data, rawFrame.canId);
                                continue;
                            }
                            if (canMessage instanceof SingleFrame) {
                                SingleFrame singleFrame = (SingleFrame) canMessage;
                                byte[] data = singleFrame.data;
                                int canId = singleFrame.canId;
                                // Up to 7 bytes fit after the one-byte length header;
                                // padFrames pads the data through padBytes first.
                                if (data.length <= 7) {
                                    // Clearing pendingTransfer abandons any segmented send still
                                    // waiting for flow control.
                                    endpoint.pendingTransfer = null;
                                    byte[] header = {(byte) data.length};
                                    if (endpoint.padFrames) {
                                        data = HexUtil.padBytes(data, 7);
                                    }
                                    endpoint.queueFrame(ArraysKt.plus(header, data), canId);
                                    continue;
                                }
                                // longer payloads start with a first frame and wait for flow control
                                endpoint.pendingTransfer = singleFrame;
                                endpoint.transferOffset = 0;
                                endpoint.sequenceNumber = 0;
                                // The first frame carries type 0x10, 12 length bits and the first
                                // 6 bytes, e.g. 20 bytes gives 0x10 0x14.
                                endpoint.queueFrame(ArraysKt.plus(new byte[]{(byte) (data.length >> 8 & 0xf | 0x10), (byte) data.length},
                                        Arrays.copyOfRange(data, 0, 6)), canId);
                                // transferOffset 6 and sequenceNumber 1 make the next consecutive frame index
                                // 1, matching the receiver's start.
                                endpoint.transferOffset += 6;
                                endpoint.sequenceNumber++;
                                continue;
                            }
                            // Error, control and device messages are handed on unchanged; any
                            // other message type is dropped.
                            if (canMessage instanceof ErrorMessage) {
                                endpoint.handleClose((ErrorMessage) canMessage);
                                continue;
                            }
                            if (canMessage instanceof ControlMessage) {
                                endpoint.handleControl((ControlMessage) canMessage);
                                continue;
                            }
                            if (canMessage instanceof DeviceMessage) {
                                DeviceMessage deviceMessage = (DeviceMessage) canMessage;
                                // open runs on this worker thread, so later inbox messages wait
                                // until it returns.
                                endpoint.open(deviceMessage.device);
                            }
                        }
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // Exceptions, including checked ones such as InterruptedException from a semaphore,
            // leave run unwrapped, and the loop does not restart.
            throw rethrow(thrown);
        }
    }

    /**
     * Erased generics let the original Throwable be thrown unchanged; the RuntimeException return
     * type only lets callers write throw rethrow(thrown).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
