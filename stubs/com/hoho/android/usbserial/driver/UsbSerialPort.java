// Stand-in for usb-serial-for-android (com.github.mik3y:usb-serial-for-android, not on Maven
// Central): only the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

/**
 * One serial port of a USB device.
 */
public interface UsbSerialPort extends Closeable {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int STOPBITS_1_5 = 3;
    int STOPBITS_2 = 2;
    int PARITY_NONE = 0;

    enum FlowControl { NONE, RTS_CTS, DTR_DSR, XON_XOFF, XON_XOFF_INLINE }

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    @Override
    void close() throws IOException;

    /**
     * Reads into dest; timeout 0 waits until data arrives. Returns the number of bytes read, 0 when
     * the timeout passed first.
     */
    int read(byte[] dest, int timeout) throws IOException;

    /**
     * Writes all of src; timeout 0 waits as long as it takes.
     */
    void write(byte[] src, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setFlowControl(FlowControl flowControl) throws IOException;

    boolean isOpen();
}
