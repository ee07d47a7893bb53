/*
 * Base for a USB CAN adapter endpoint that owns two hand-off queues and the connection lifecycle,
 * leaving device discovery, opening and frame output to subclasses. Events go through postEvent
 * into events under eventLock, and outgoing RawFrames through queueFrame into writeQueue under
 * writeLock. Each add releases one permit on eventSignal or writeSignal, so a consumer can block
 * until work exists. The constructor starts two IsoTpWorker threads and a single-thread coroutine
 * scope. connect checks the USB manager, device list and permission, then posts a DeviceMessage;
 * its failures post an ErrorMessage through postClose, and handleClose unregisters the permission
 * receiver, reports state 0, forwards any error text and drops the callback.
 */
package app.device;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;
import app.common.AppActionCoroutine;

import app.threading.SingleThreadFactory;

import app.util.AppHolder;
import app.util.HexUtil;
import app.util.Pair;
import app.util.SystemServices;

import app.common.ReportJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.ExecutorsKt;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class IsoTpEndpoint {
    public static final int DEFAULT_VALUE;
    /**
     * 0x30 is the ISO-TP flow control "continue to send" byte, followed by block size 0 and
     * separation time 0; FLOW_CONTROL_PADDED is the same frame padded to 8 bytes.
     */
    public static final byte[] FLOW_CONTROL;
    public static final byte[] FLOW_CONTROL_PADDED;
    /**
     * Copied into a local before each use, because handleClose can set it to null from another
     * thread.
     */
    public volatile DeviceLink callback;
    public DeviceLink link;
    public int canId;
    public int rxId;
    public boolean padFrames;
    public int counter;
    public boolean isoTp;
    public int length;
    public boolean active;
    public volatile long lastActivity;
    /**
     * Set by handleControl; volatile so other threads see the change.
     */
    public volatile boolean stopped;
    /**
     * Outgoing multi-frame transfer still in progress; sendConsecutiveFrames continues it from
     * transferOffset using sequenceNumber and clears it once all data is queued.
     */
    public SingleFrame pendingTransfer;
    public int transferOffset;
    public int sequenceNumber;
    /**
     * Set by the subclass only after open succeeds.
     */
    public boolean opened;
    /**
     * Tracks whether usbReceiver is registered, so connect and handleClose unregister it at most
     * once.
     */
    public boolean receiverRegistered;
    public UsbDevice device;
    public final String type;
    public final String name;
    public final Semaphore eventSignal;
    /**
     * Pending CanMessage events, guarded by eventLock; eventSignal gets one permit per entry
     * added.
     */
    public final ArrayList events;
    public final ReentrantLock eventLock;
    public final RateCounter txStats;
    public final RateCounter rxStats;
    public final RateCounter errorStats;
    public final HashMap<Integer, ReassemblyBuffer> buffers;
    public final HashMap subscriptions;
    public final Semaphore writeSignal;
    /**
     * RawFrames awaiting writeFrame, guarded by writeLock; writeSignal gets one permit per frame
     * plus one per control message.
     */
    public ArrayList writeQueue;
    public final ReentrantLock writeLock;
    public final CoroutineScope scope;
    public final UsbReceiver usbReceiver;

    static {
        DEFAULT_VALUE = 0;
        FLOW_CONTROL = new byte[]{48, 0, 0};
        FLOW_CONTROL_PADDED = HexUtil.padBytes(FLOW_CONTROL, 8);
    }

    public IsoTpEndpoint(String type, String name) {
        this.type = type;
        this.name = name;
        eventSignal = new Semaphore(0);
        events = new ArrayList<>();
        eventLock = new ReentrantLock();
        txStats = new RateCounter(4);
        rxStats = new RateCounter(4);
        errorStats = new RateCounter(4);
        buffers = new HashMap<>();
        new HashSet<>();
        new ArrayList<>();
        subscriptions = new HashMap<>();
        writeSignal = new Semaphore(0);
        writeQueue = new ArrayList<>();
        writeLock = new ReentrantLock();
        // Both workers start inside the base constructor, so they are running before any subclass
        // field initializers have executed.
        new Thread(new IsoTpWorker(this, 0)).start();
        new Thread(new IsoTpWorker(this, 1)).start();
        ExecutorService service = Executors.newSingleThreadExecutor(new SingleThreadFactory());
        // Coroutines launched on this scope, such as a subclass's reader job, run on the one
        // thread from SingleThreadFactory.
        scope = CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(service));
        usbReceiver = new UsbReceiver(9, this);
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ThreadPriorityJob(2, null, 7));
    }

    public final void postEvent(CanMessage event) {
        ReentrantLock eventLock = this.eventLock;
        // Added under the lock, then one permit released, so a consumer that acquires eventSignal
        // finds the entry.
        eventLock.lock();
        events.add(event);
        eventLock.unlock();
        eventSignal.release();
    }

    public String getDescription() {
        // Three lines: type, product and manufacturer; with no device the last two read "null"
        // through string concatenation, e.g. "canable\nnull\nnull".
        UsbDevice device = this.device;
        String productName = device != null ? device.getProductName() : null;
        UsbDevice device1 = this.device;
        String manufacturerName = device1 != null ? device1.getManufacturerName() : null;
        return type + "\n" + productName + "\n" + manufacturerName;
    }

    public void handleControl(ControlMessage message) {
        // Releases a write permit so a thread blocked on writeSignal wakes and can observe
        // stopped.
        writeSignal.release();
        stopped = true;
    }

    // Sends the remaining data of the pending transfer as consecutive frames after a flow control frame.
    public final void sendConsecutiveFrames(byte[] flowControl) throws InterruptedException {
        // Expects transferOffset and sequenceNumber already set past the first frame. Example: 20
        // bytes with offset 6 and sequence 1 queue header 0x21 with bytes 6 to 12, sleep, then
        // 0x22 with bytes 13 to 19, and clear the transfer.
        SingleFrame transfer = pendingTransfer;
        if (transfer != null) {
            byte[] data = transfer.data;
            System.currentTimeMillis();
            // The third flow-control byte is used as a gap in milliseconds between frames; 0 sends
            // them back to back.
            int separationTime = flowControl[2] & 0xff;
            while (true) {
                int count = Math.min(data.length - this.transferOffset, 7);
                int offset = this.transferOffset;
                byte[] chunk = Arrays.copyOfRange(data, offset, offset + count);
                int canId = transfer.canId;
                // Consecutive-frame header: 0x2 in the high nibble, sequence number modulo 16 in
                // the low one.
                byte[] header = {(byte) (sequenceNumber & 0xf | 0x20)};
                if (padFrames) {
                    // Padding to 7 data bytes makes every padded frame 8 bytes long with the
                    // header.
                    chunk = HexUtil.padBytes(chunk, 7);
                }
                queueFrame(ArraysKt.plus(header, chunk), canId);
                int sent = this.transferOffset += count;
                sequenceNumber++;
                if (sent >= data.length) {
                    pendingTransfer = null;
                    return;
                }
                // No sleep follows the last frame, because the method returns before reaching
                // here.
                if (separationTime > 0) {
                    Thread.sleep(separationTime);
                }
            }
        }
    }

    public final UsbDeviceConnection openConnection(UsbDevice device) {
        // Returns null in three cases: no USB manager (no event posted), missing permission, or a
        // failed openDevice (a close event with code 1 each).
        UsbManager manager = SystemServices.getUsbManager();
        if (manager == null) {
            return null;
        }
        if (!manager.hasPermission(device)) {
            postClose("No permissions", 1);
            return null;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            postClose("Failed open", 1);
            return null;
        }
        return connection;
    }

    public final void queueFrame(byte[] data, int canId) {
        // Frames keep call order; txStats counts frames when queued, not when written.
        RawFrame frame = new RawFrame(data, canId);
        ReentrantLock writeLock = this.writeLock;
        writeLock.lock();
        writeQueue.add(frame);
        writeLock.unlock();
        writeSignal.release();
        txStats.record(System.currentTimeMillis());
    }

    public final void notifyState(int state) {
        // State 2 also records app actions: "canable_opened" with "1", one "canable_"-prefixed
        // entry per pair, then "canable_opened" again with no value.
        if (state == 2) {
            BuildersKt.launch(AppHolder.secondaryTask, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AppActionCoroutine("canable_opened", "1", null, 8));
            UsbDevice device = this.device;
            Pair[] usbInfo;
            if (device == null) {
                usbInfo = new Pair[0];
            } else {
                String manufacturerName = device.getManufacturerName();
                String productName = device.getProductName();
                // Example: manufacturer null and product "X" give "canable_usb" = " :: X".
                usbInfo = new Pair[]{new Pair("usb",
                        (manufacturerName == null ? "" : manufacturerName) + " :: "
                        + (productName != null ? productName : ""))};
            }
            Pair[] typeInfo = {new Pair("type", type)};
            int length = usbInfo.length;
            // The type pair comes first, followed by the USB pair when a device is set.
            Object[] all = Arrays.copyOf(typeInfo, 1 + length);
            System.arraycopy(usbInfo, 0, all, 1, length);
            Pair[] pairs = (Pair[]) all;
            for (Pair pair : pairs) {
                String key = "canable_" + pair.first;
                String value = (String) pair.second;
                BuildersKt.launch(AppHolder.secondaryTask, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AppActionCoroutine(key, value, null, 8));
            }
            BuildersKt.launch(AppHolder.secondaryTask, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AppActionCoroutine("canable_opened", null, null, 7));
        }
        // Every state, not only 2, is forwarded to the callback on its own dispatch scope.
        DeviceLink callback = this.callback;
        if (callback != null) {
            BuildersKt.launch(callback.getDispatchScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectedNotifier(state, callback, null, 1));
        }
    }

    public final void connect(boolean requestPermission) {
        UsbReceiver receiver = usbReceiver;
        // Drops a receiver left from an earlier permission request before starting over.
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            AppHolder.app.unregisterReceiver(receiver);
        }
        // State 1 is reported before any check can fail.
        notifyState(1);
        UsbManager manager = SystemServices.getUsbManager();
        if (manager == null) {
            postClose("No USB manager", 4);
            return;
        }
        List devices = findDevices();
        if (devices.isEmpty()) {
            postClose("No compatible USB device", 4);
            return;
        }
        // Only the first candidate device is tried.
        UsbDevice device = (UsbDevice) devices.get(0);
        if (!manager.hasPermission(device)) {
            // With requestPermission the method returns after asking and posts no event; the
            // result comes as a broadcast to usbReceiver.
            if (requestPermission) {
                if (!this.receiverRegistered) {
                    // The receiver is not exported and the intent is limited to this app's
                    // package; the pending intent is mutable because the system fills in the
                    // result extras.
                    ContextCompat.registerReceiver(AppHolder.app, receiver, new IntentFilter("com.example.vespadiag.GRANT_USB"), ContextCompat.RECEIVER_NOT_EXPORTED);
                    this.receiverRegistered = true;
                }
                Intent intent = new Intent("com.example.vespadiag.GRANT_USB");
                manager.requestPermission(device,
                        PendingIntent.getBroadcast(AppHolder.app, 0,
                        intent.setPackage(AppHolder.app.getPackageName()), PendingIntent.FLAG_MUTABLE));
                return;
            }
            postClose("No permissions", 2);
            return;
        }
        // With permission already held, the device is handed on as a DeviceMessage event rather
        // than opened here.
        postEvent(new DeviceMessage(device));
    }

    public final void postClose(String message, int code) {
        // Close requests travel through the same event queue as device and received-frame events.
        postEvent(new ErrorMessage(message, code));
    }

    public void handleClose(ErrorMessage event) {
        // Unregisters any permission receiver first, then resets lastActivity to 0 and reports
        // state 0.
        if (receiverRegistered) {
            receiverRegistered = false;
            AppHolder.app.unregisterReceiver(usbReceiver);
        }
        lastActivity = 0L;
        notifyState(0);
        // A report is launched only when the event has text and a callback is still set; the
        // callback is cleared either way.
        if (event.text != null) {
            DeviceLink callback = this.callback;
            if (callback != null) {
                BuildersKt.launch(AppHolder.primaryTask, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReportJob(callback, event.code, event.text, null));
            }
        }
        this.callback = null;
    }

    /**
     * connect opens only the first device in this list.
     */
    public abstract List findDevices();

    /**
     * CanableAdapter writes the frame as SLCAN text and drops it while no io manager exists.
     */
    public abstract void writeFrame(RawFrame frame);

    /**
     * CanableAdapter sets opened and reports state 2 on success, and posts a close event on
     * failure.
     */
    public abstract void open(UsbDevice device);
}
