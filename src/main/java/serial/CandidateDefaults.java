package serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.util.SystemServices;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.List;

/**
 * The serial adapters a CANable can be: list() gives each attached USB device that the serial
 * prober has a driver for.
 */
public final class CandidateDefaults {
    private CandidateDefaults() {}

    public static List<UsbDevice> list() {
        ArrayList<UsbDevice> found = new ArrayList<>();
        UsbManager manager = SystemServices.getUsbManager();
        if (manager == null) {
            return found;
        }
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(manager)) {
            found.add(driver.getDevice());
        }
        return found;
    }
}
