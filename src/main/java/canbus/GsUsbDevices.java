package canbus;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.util.SystemServices;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's candleLight lookup: find() lists the attached USB devices that speak gs_usb.
 */
public final class GsUsbDevices {
    // gs_usb ids: candleLight firmware (1D50:606F) and other boards that run it.
    private static final int[][] IDS = {{0x1d50, 0x606f}, {0x1209, 0x2323}, {0x1cd2, 0x606f}, {0x16c0, 0x10b8}};

    public static List<UsbDevice> find() {
        ArrayList<UsbDevice> found = new ArrayList<>();
        UsbManager manager = SystemServices.getUsbManager();
        if (manager == null) {
            return found;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int[] id : IDS) {
                if (device.getVendorId() == id[0] && device.getProductId() == id[1]) {
                    found.add(device);
                    break;
                }
            }
        }
        return found;
    }
}
