// Stand-in for usb-serial-for-android (com.github.mik3y:usb-serial-for-android, not on Maven
// Central): only the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * USB CDC-ACM serial driver: one port on the device's first CDC data interface, its line coding
 * set through the communication interface. Reads go through one UsbRequest on the bulk IN
 * endpoint, writes through bulkTransfer on the bulk OUT endpoint.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final CdcAcmSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new CdcAcmSerialPort(device, 0);
    }

    /**
     * True when the device has a CDC data interface.
     */
    public static boolean probe(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // Only one port, number 0, is ever made here. The library's CDC-ACM driver can report one
        // port per control/data interface pair on a multi-port device.
        return Collections.singletonList(mPort);
    }

    public class CdcAcmSerialPort implements UsbSerialPort {
        private static final int USB_RT_ACM = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        // A wait in read() is split into slices this long, so a close ends it.
        private static final long WAIT_SLICE_MS = 100L;

        private final UsbDevice mDevice;
        private final int mPortNumber;
        private volatile UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        private UsbRequest mReadRequest;
        private ByteBuffer mReadBuffer;
        private boolean mReadQueued;

        public CdcAcmSerialPort(UsbDevice device, int portNumber) {
            mDevice = device;
            mPortNumber = portNumber;
        }

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            if (connection == null) {
                throw new IllegalArgumentException("Connection is null");
            }
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControlInterface == null) {
                    mControlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && mDataInterface == null) {
                    mDataInterface = usbInterface;
                }
            }
            if (mDataInterface == null) {
                throw new IOException("No data interface");
            }
            if (mControlInterface != null && !connection.claimInterface(mControlInterface, true)) {
                throw new IOException("Could not claim control interface");
            }
            if (!connection.claimInterface(mDataInterface, true)) {
                throw new IOException("Could not claim data interface");
            }
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = endpoint;
                } else {
                    mWriteEndpoint = endpoint;
                }
            }
            // If this or a later check throws, the interfaces claimed above stay claimed and the
            // connection stays open. The library closes the port itself when open fails.
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, mReadEndpoint)) {
                throw new IOException("Could not initialize read request");
            }
            mReadRequest = request;
            mReadQueued = false;
            mConnection = connection;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                throw new IOException("Already closed");
            }
            mConnection = null;
            UsbRequest request = mReadRequest;
            mReadRequest = null;
            if (request != null) {
                request.cancel();
                request.close();
            }
            try {
                connection.releaseInterface(mDataInterface);
                if (mControlInterface != null) {
                    connection.releaseInterface(mControlInterface);
                }
            } catch (Exception ignored) {
            }
            connection.close();
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (dest.length == 0) {
                throw new IllegalArgumentException("Read buffer too small");
            }
            // Every read here waits on the queued UsbRequest, in slices. The library reads through
            // that request only for timeout 0 and uses bulkTransfer otherwise. A request still
            // queued when the deadline passes stays queued, so the next call waits on it and gets
            // at most the earlier call's buffer size.
            long deadline = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
            synchronized (this) {
                while (true) {
                    UsbDeviceConnection connection = mConnection;
                    UsbRequest request = mReadRequest;
                    if (connection == null || request == null) {
                        throw new IOException("Connection closed");
                    }
                    if (!mReadQueued) {
                        mReadBuffer = ByteBuffer.allocate(dest.length);
                        if (!request.queue(mReadBuffer, dest.length)) {
                            throw new IOException("Queueing USB request failed");
                        }
                        mReadQueued = true;
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return 0;
                    }
                    UsbRequest done;
                    try {
                        done = connection.requestWait(Math.min(left, WAIT_SLICE_MS));
                    } catch (TimeoutException e) {
                        continue;
                    }
                    if (done == null) {
                        continue;
                    }
                    mReadQueued = false;
                    int length = Math.min(mReadBuffer.position(), dest.length);
                    mReadBuffer.flip();
                    mReadBuffer.get(dest, 0, length);
                    return length;
                }
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            int offset = 0;
            long deadline = timeout == 0 ? 0 : System.currentTimeMillis() + timeout;
            while (offset < src.length) {
                UsbDeviceConnection connection = mConnection;
                if (connection == null) {
                    throw new IOException("Connection closed");
                }
                int wait = 0;
                if (deadline != 0) {
                    wait = (int) (deadline - System.currentTimeMillis());
                    if (wait <= 0) {
                        // A timeout throws a plain IOException here. The library throws its
                        // SerialTimeoutException, which also reports how many bytes were written.
                        throw new IOException("Write timed out after " + offset + " of " + src.length + " bytes");
                    }
                }
                int length = Math.min(src.length - offset, 16384);
                int written = connection.bulkTransfer(mWriteEndpoint, src, offset, length, wait);
                if (written <= 0) {
                    throw new IOException("Error writing " + length + " bytes at offset " + offset);
                }
                offset += written;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            byte stopBitsCode;
            switch (stopBits) {
                case STOPBITS_1: stopBitsCode = 0; break;
                case STOPBITS_1_5: stopBitsCode = 1; break;
                case STOPBITS_2: stopBitsCode = 2; break;
                default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            // Data bits and parity go into the line coding unchecked here. The library rejects
            // values outside its constants with IllegalArgumentException.
            byte[] lineCoding = {
                    (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                    (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                    stopBitsCode, (byte) parity, (byte) dataBits};
            UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                throw new IOException("Connection closed");
            }
            int index = mControlInterface != null ? mControlInterface.getId() : 0;
            if (connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, index, lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("Set line coding failed");
            }
        }

        @Override
        public void setFlowControl(FlowControl flowControl) throws IOException {
            if (flowControl != FlowControl.NONE) {
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public boolean isOpen() {
            return mConnection != null;
        }
    }
}
