package canbus;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.background.BackgroundCoroutine;
import app.device.BitTiming;
import app.device.ErrorMessage;
import app.device.IsoTpEndpoint;
import app.device.RawFrame;
import app.util.AppHolder;


import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * candleLight (gs_usb) adapter on Android's USB host API: channel 0 at 500 kbit/s, classic CAN
 * host frames of 20 bytes (echo id, CAN id, dlc, channel, flags, reserved, 8 data bytes, all
 * little-endian) on the bulk endpoints. The bulk IN read loop is BackgroundCoroutine case 5.
 */
public final class CandlelightVariant extends IsoTpEndpoint {
    // gs_usb control requests
    public static final int BREQ_HOST_FORMAT = 0;
    public static final int BREQ_BITTIMING = 1;
    public static final int BREQ_MODE = 2;
    public static final int BREQ_BT_CONST = 4;
    public static final int BITRATE = 500000;
    // Echo id of the next transmitted frame; received frames carry 0xFFFFFFFF instead.
    public static int sequence;
    // The device's bit-timing limits (BT_CONST reply).
    public BitTiming timingLimits;
    // Mode flags sent with the start request; 0 keeps host frames at 20 bytes (no timestamps).
    public long flags;
    public volatile UsbDeviceConnection connection;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public UsbInterface usbInterface;
    public Job readJob;

    public CandlelightVariant(String type, String name) {
        super(type, name);
    }

    @Override
    public final List findDevices() {
        return GsUsbDevices.find();
    }

    @Override
    public final void writeFrame(RawFrame frame) {
        UsbDeviceConnection connection = this.connection;
        UsbEndpoint out = outEndpoint;
        if (connection == null || out == null) {
            return;
        }
        byte[] data = frame.data;
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(sequence++ & 0x7fffffff);
        // Ids from 0x800 up are sent as 29-bit ids (EFF flag).
        buffer.putInt(frame.canId >= 2048 ? frame.canId | 0x80000000 : frame.canId);
        buffer.put((byte) Math.min(data.length, 8));
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put(data, 0, Math.min(data.length, 8));
        if (connection.bulkTransfer(out, buffer.array(), 20, 1000) < 0) {
            postClose("Failed candlelight write", 1);
        }
    }

    @Override
    public final void open(UsbDevice device) {
        // Already open: only re-reports state 2 so a new callback learns it.
        if (opened) {
            notifyState(2);
            return;
        }
        this.device = device;
        UsbDeviceConnection connection = openConnection(device);
        if (connection == null) {
            postClose("Error failed open", 1);
            return;
        }
        try {
            UsbInterface usbInterface = device.getInterface(0);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new Exception("claim interface");
            }
            this.usbInterface = usbInterface;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint candidate = usbInterface.getEndpoint(i);
                if (candidate.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (candidate.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = candidate;
                } else {
                    outEndpoint = candidate;
                }
            }
            if (inEndpoint == null || outEndpoint == null) {
                throw new Exception("no bulk endpoints");
            }
            int index = usbInterface.getId();
            control(connection, BREQ_HOST_FORMAT, 1, index, words(0x0000beef));
            byte[] reply = new byte[40];
            if (connection.controlTransfer(0xc1, BREQ_BT_CONST, 0, index, reply, 40, 1000) < 40) {
                throw new Exception("bt_const");
            }
            ByteBuffer limits = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
            BitTiming timing = new BitTiming();
            timing.prescaler = limits.getInt();
            timing.clock = limits.getInt();
            timing.seg1 = limits.getInt();
            timing.seg1Max = limits.getInt();
            timing.seg2 = limits.getInt();
            timing.seg2Max = limits.getInt();
            timing.sampleCount = limits.getInt();
            timing.bitStuffing = limits.getInt();
            timing.mode = limits.getInt();
            timing.extra = limits.getInt();
            timingLimits = timing;
            control(connection, BREQ_BITTIMING, 0, index, bitTiming(timing));
            control(connection, BREQ_MODE, 0, index, words(1, (int) flags));
            this.connection = connection;
            readJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new BackgroundCoroutine(this, null, 5));
            opened = true;
            notifyState(2);
        } catch (Throwable error) {
            connection.close();
            String message = error.getMessage();
            postClose("Error " + (message == null ? error.toString() : message), 1);
        }
    }

    @Override
    public final void handleClose(ErrorMessage event) {
        opened = false;
        notifyState(3);
        UsbDeviceConnection connection = this.connection;
        // Clearing the connection ends the read loop after its current wait.
        this.connection = null;
        Job job = readJob;
        if (job != null) {
            job.cancel(null);
        }
        readJob = null;
        if (connection != null) {
            UsbInterface usbInterface = this.usbInterface;
            if (usbInterface != null) {
                try {
                    control(connection, BREQ_MODE, 0, usbInterface.getId(), words(0, 0));
                } catch (Throwable ignored) {}
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        usbInterface = null;
        inEndpoint = null;
        outEndpoint = null;
        device = null;
        super.handleClose(event);
    }

    // A vendor OUT request to the interface; value is the channel (1 for the host format).
    private static void control(UsbDeviceConnection connection, int request, int value, int index, byte[] data) throws Exception {
        if (connection.controlTransfer(0x41, request, value, index, data, data.length, 1000) < 0) {
            throw new Exception("control request " + request);
        }
    }

    private static byte[] words(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /**
     * prop_seg, phase_seg1, phase_seg2, sjw, brp for BITRATE with a sample point near 87.5 %: the
     * first prescaler within the limits that gives a whole number of 8 to 25 quanta per bit.
     */
    static byte[] bitTiming(BitTiming limits) throws Exception {
        int clock = limits.clock;
        int brpMin = Math.max(limits.bitStuffing, 1);
        int brpInc = Math.max(limits.extra, 1);
        for (int brp = brpMin; brp <= limits.mode; brp += brpInc) {
            if (clock % (brp * BITRATE) != 0) {
                continue;
            }
            int quanta = clock / (brp * BITRATE);
            if (quanta < 8 || quanta > 25) {
                continue;
            }
            int tseg1 = (quanta * 7 + 4) / 8 - 1;
            int tseg2 = quanta - 1 - tseg1;
            if (tseg1 < limits.seg1 || tseg1 > limits.seg1Max || tseg2 < limits.seg2 || tseg2 > limits.seg2Max) {
                continue;
            }
            return words(1, tseg1 - 1, tseg2, 1, brp);
        }
        throw new Exception("no bit timing for " + limits);
    }
}
