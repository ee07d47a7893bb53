/*
 * Drives a USB serial CAN adapter through text SLCAN commands, on top of the IsoTpEndpoint event
 * and write queues. open matches the UsbDevice to a serial driver and configures its first port.
 * It then starts a SerialInputOutputManager with this class as listener, queues setup commands and
 * launches BackgroundCoroutine as readJob before opening the channel with "O". Incoming serial
 * chunks land in rxQueue under rxLock, each signalled on stopSignal. parseFrames turns hex text in
 * rxBuffer into ReceivedFrame events, and writeFrame turns outgoing RawFrames back into hex text.
 * handleClose undoes open: it cancels readJob, sends "C", stops the io manager and closes the port
 * before the base teardown.
 */
package app.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Process;

import app.background.BackgroundCoroutine;
import app.util.AppHolder;
import app.util.IoUtils;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.collections.ArraysKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import serial.CandidateDefaults;

public final class CanableAdapter extends IsoTpEndpoint implements SerialInputOutputManager.Listener {
    public static final int DEFAULT_VALUE;
    /**
     * Set before port.open, so handleClose can still close it when a later setup step throws;
     * cleared there.
     */
    public UsbSerialPort port;
    /**
     * Also gates writeFrame: while this is null, outgoing frames are dropped without error.
     */
    public SerialInputOutputManager ioManager;
    public Job readJob;
    /**
     * Receive text that parseFrames reads by index range; handleClose resets it to empty so bytes
     * from one session never reach the next.
     */
    public byte[] rxBuffer = new byte[0];
    /**
     * Starts with no permits; one is released per received chunk and one per control message, so a
     * waiter wakes for either data or a stop.
     */
    public final Semaphore stopSignal = new Semaphore(0);
    public final ReentrantLock rxLock = new ReentrantLock();
    /**
     * Raw byte chunks in arrival order, guarded by rxLock because onNewData runs on the io
     * manager's thread.
     */
    public ArrayList rxQueue = new ArrayList<>();

    static {
        DEFAULT_VALUE = 0;
    }

    public CanableAdapter() {
        super("canable", "Canable");
    }

    @Override
    public final void handleControl(ControlMessage message) {
        // Releasing the receive permit as well lets a thread blocked on stopSignal wake and see
        // the stop, not only one waiting on writeSignal.
        stopSignal.release();
        super.handleControl(message);
    }

    @Override
    public final List findDevices() {
        // connect tries only the first entry of this list.
        return CandidateDefaults.list();
    }

    // Encodes the frame as an SLCAN "t"/"T" command.
    @Override
    public final void writeFrame(RawFrame frame) {
        // Example: canId 0x7E0 with data {0x02, 0x10} becomes "t7E0", then length "2", then
        // "0210", then CR, i.e. the bytes of "t7E020210\r".
        SerialInputOutputManager io = ioManager;
        if (io != null) {
            int canId = frame.canId;
            byte[] data = frame.data;
            byte[] header;
            // IDs from 0x800 up use "T" with 8 hex digits, smaller ones "t" with 3, e.g. 0x7E0
            // gives "t7E0".
            if (canId >= 2048) {
                byte[] digits = new byte[8];
                for (int index = 0; index < 8; index++) {
                    // Nibbles go most significant first: shift 28 for the first digit down to 0
                    // for the eighth.
                    digits[index] = hexDigit(canId >> (28 - index * 4) & 0xf);
                }
                // 84 and 116 are the ASCII codes of 'T' and 't'.
                header = ArraysKt.plus(new byte[]{84}, digits);
            } else {
                byte[] digits = new byte[3];
                for (int index = 0; index < 3; index++) {
                    digits[index] = hexDigit(canId >> (8 - index * 4) & 0xf);
                }
                header = ArraysKt.plus(new byte[]{116}, digits);
            }
            // The data length goes out as a single hex digit right after the identifier.
            byte[] withLength = ArraysKt.plus(header, hexDigit(data.length));
            int length = data.length;
            byte[] hex;
            if (length == 0) {
                hex = new byte[0];
            } else {
                hex = new byte[length * 2];
                for (int index = 0; index < length; index++) {
                    byte value = data[index];
                    // High nibble first, then low; the mask strips sign extension so a byte 0xF0
                    // gives "F0", not a negative value.
                    hex[index * 2] = hexDigit(value >> 4 & 0xf);
                    hex[index * 2 + 1] = hexDigit(value & 0xf);
                }
            }
            // 13 is the carriage return that ends every SLCAN command.
            io.writeAsync(ArraysKt.plus(ArraysKt.plus(withLength, hex), (byte) 13));
        }
    }

    @Override
    public final void open(UsbDevice device) {
        // Calling open while already opened only repeats the opened notification (state 2) and
        // changes nothing else.
        if (opened) {
            notifyState(2);
            return;
        }
        this.device = device;
        UsbManager usbManager = (UsbManager) AppHolder.app.getSystemService("usb");
        UsbSerialDriver driver = null;
        if (usbManager != null) {
            // Probes every attached serial driver and keeps the first whose device equals the
            // requested one.
            for (UsbSerialDriver candidate : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
                if (candidate.getDevice().equals(device)) {
                    driver = candidate;
                    break;
                }
            }
        }
        // No matching serial driver ends the attempt with a close event.
        if (driver == null) {
            postClose("No compatible USB device", 4);
            return;
        }
        // openConnection posts its own close event on missing permission or a failed openDevice
        // before this one is posted.
        UsbDeviceConnection connection = openConnection(driver.getDevice());
        if (connection == null) {
            postClose("Error failed open", 1);
            return;
        }
        // Only the driver's first port is used.
        UsbSerialPort port = driver.getPorts().get(0);
        try {
            this.port = port;
            port.open(connection);
            port.setParameters(50000000, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            port.setFlowControl(UsbSerialPort.FlowControl.NONE);
            SerialInputOutputManager io = new SerialInputOutputManager(port);
            ioManager = io;
            io.setReadBufferSize(16384);
            io.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            io.setListener(this);
            io.start();
            Charset charset = StandardCharsets.UTF_8;
            // "C" closes any open channel first, since SLCAN settings can only change while
            // closed; S6, M0 and A1 follow before the channel is opened.
            io.writeAsync("C\r".getBytes(charset));
            io.writeAsync("S6\r".getBytes(charset));
            io.writeAsync("M0\r".getBytes(charset));
            io.writeAsync("A1\r".getBytes(charset));
            // The reader job starts before "O" is queued, so it is already running when the
            // adapter begins forwarding bus traffic.
            readJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new BackgroundCoroutine(this, null, 4));
            io.writeAsync("O\r".getBytes(charset));
            // Reached only when every step above succeeded; any throw leaves opened false and
            // posts a close event with code 1.
            opened = true;
            notifyState(2);
        } catch (Throwable error) {
            String message = error.getMessage();
            postClose("Error " + (message == null ? error.toString() : message), 1);
        }
    }

    @Override
    public final void handleClose(ErrorMessage event) {
        // Marking closed first makes a later open go through full setup again; state 3 is reported
        // before any teardown.
        opened = false;
        notifyState(3);
        Job job = readJob;
        if (job != null) {
            job.cancel(null);
        }
        readJob = null;
        SerialInputOutputManager io = ioManager;
        if (io != null) {
            // Clearing ioManager first stops writeFrame from queuing more frames; "C" is still
            // queued before the listener is removed and the manager stopped.
            ioManager = null;
            io.writeAsync("C\r".getBytes(StandardCharsets.UTF_8));
            io.setListener(null);
            // Moves the io state from RUNNING to STOPPING and wakes its writer.
            io.stop();
        }
        UsbSerialPort port = this.port;
        if (port != null) {
            this.port = null;
            IoUtils.closeQuietly(port);
        }
        rxBuffer = new byte[0];
        device = null;
        // The base then unregisters the permission receiver, reports state 0 and forwards any
        // error text to the callback.
        super.handleClose(event);
    }

    // Parses SLCAN "t", "T", "r" and "R" frames from the receive buffer until a malformed or incomplete frame.
    public final void parseFrames(int start, int end) {
        // start and end index rxBuffer, end exclusive. Example: "t7E020210" with start 0 and end
        // 9: 't' selects 3 id digits giving 0x7E0, index moves to 4, the length digit there is 2,
        // dataStart is 5 and index becomes 9, which is within end, so data {0x02, 0x10} is posted.
        byte[] buffer = rxBuffer;
        int index = start;
        while (index < end) {
            try {
                byte kind = buffer[index];
                // 82, 84, 114 and 116 are 'R', 'T', 'r' and 't'; upper case means an 8-digit
                // identifier, lower case a 3-digit one.
                if (kind == 82 || kind == 84 || kind == 114 || kind == 116) {
                    int idDigits = kind != 114 && kind != 116 ? 8 : 3;
                    int canId = 0;
                    for (int digit = 1; digit <= idDigits; digit++) {
                        // Each digit shifts the identifier left by four bits before adding its
                        // value.
                        canId = (canId << 4) + hexValue(buffer[index + digit]);
                    }
                    index += idDigits + 1;
                    int dataStart = index + 1;
                    int length = hexValue(buffer[index]);
                    index = length * 2 + dataStart;
                    // A frame whose data would run past end is left unparsed and the loop breaks.
                    if (index <= end) {
                        // The timestamp is taken at parse time.
                        long currentTimeMillis = System.currentTimeMillis();
                        byte[] data;
                        if (buffer.length == 0 || length == 0) {
                            data = new byte[0];
                        } else {
                            data = new byte[length];
                            for (int position = 0; position < length; position++) {
                                int high = hexValue(buffer[dataStart + position * 2]) << 4;
                                data[position] = (byte) (high + hexValue(buffer[dataStart + position * 2 + 1]));
                            }
                        }
                        postEvent(new ReceivedFrame(canId, currentTimeMillis, data));
                        // After a frame, index sits on the next byte; a terminator or any other
                        // byte that is not a frame letter ends the loop on the next pass.
                        continue;
                    }
                }
            } catch (Throwable ignored) {}
            break;
        }
    }

    /**
     * Serial data from the io manager: queued for the line reader, which the permit wakes.
     */
    @Override
    public final void onNewData(byte[] data) {
        rxLock.lock();
        rxQueue.add(data);
        rxLock.unlock();
        // The permit is released only after the chunk is in the queue and the lock is freed, so a
        // woken reader finds it.
        stopSignal.release();
    }

    @Override
    public final void onRunError(Exception error) {
        // A failure in the io manager's run loop ends the session as a close event with code 1,
        // using the exception's toString when its message is null.
        String message = error.getMessage();
        postClose("Error " + (message == null ? error.toString() : message), 1);
    }

    private static byte hexDigit(int nibble) {
        // Upper-case hex: 0 to 9 map to 48+n ('0' to '9'), 10 to 15 map to 55+n, so 10 gives 65
        // ('A').
        return (byte) (nibble < 10 ? nibble + 48 : nibble + 55);
    }

    private static int hexValue(int character) {
        // Accepts either case, e.g. 'A' (65) and 'a' (97) both give 10; anything outside digits
        // and ASCII letters throws AssertionError, which parseFrames catches.
        if (character >= 48 && character <= 57) {
            return character - 48;
        }
        if (character >= 65 && character <= 90) {
            return character - 55;
        }
        if (character < 97 || character > 122) {
            throw new AssertionError(null);
        }
        return character - 87;
    }
}
