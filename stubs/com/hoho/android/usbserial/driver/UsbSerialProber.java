// Stand-in for usb-serial-for-android (com.github.mik3y:usb-serial-for-android, not on Maven
// Central): only the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that have a serial driver. This stand-in knows the CDC-ACM class
 * driver: a device qualifies by its interfaces (a CDC data interface) or by a known CDC-ACM
 * vendor/product id.
 */
public class UsbSerialProber {
    // Known CDC-ACM devices: CANable (slcan firmware).
    private static final int[][] CDC_ACM_IDS = {{0xad50, 0x60c4}};

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        ArrayList<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        for (int[] id : CDC_ACM_IDS) {
            if (device.getVendorId() == id[0] && device.getProductId() == id[1]) {
                return new CdcAcmSerialDriver(device);
            }
        }
        return CdcAcmSerialDriver.probe(device) ? new CdcAcmSerialDriver(device) : null;
    }
}
