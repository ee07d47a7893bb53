package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.util.SystemServices;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Text about every attached USB device, for the "All USB devices" dialog and the support report.
 */
public final class UsbInfo {
    private UsbInfo() {}

    /**
     * One entry per device: product and manufacturer, then vendor and product ids in hex and the
     * device class, e.g. "CANable\nVID 1D50 PID 606F class 0".
     */
    public static ArrayList<String> describeAll() {
        ArrayList<String> lines = new ArrayList<>();
        UsbManager manager = SystemServices.getUsbManager();
        if (manager == null) {
            return lines;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            String product = device.getProductName();
            String manufacturer = device.getManufacturerName();
            String name = (product == null ? "" : product) + (manufacturer == null ? "" : " (" + manufacturer + ")");
            lines.add(name.trim() + "\n" + String.format(Locale.ROOT, "VID %04X PID %04X class %d",
                    device.getVendorId(), device.getProductId(), device.getDeviceClass()));
        }
        return lines;
    }
}
