package app.device;

import android.hardware.usb.UsbDevice;

/**
 * The inbox worker passes only its USB device to open.
 */
public final class DeviceMessage extends CanMessage {
    public final UsbDevice device;

    public DeviceMessage(UsbDevice device) {
        this.device = device;
    }

}
