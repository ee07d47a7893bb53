/*
 * Reports whether the device declares the USB host feature. When it does not, it also shows a
 * cancelable "Not supported" dialog and returns false at once, without waiting for the dialog to
 * close.
 */
package app.ecu;

import app.billing.DialogCancelHandler;
import app.ui.ProgressHandler;
import app.util.AppHolder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelderex.vespadiag.ui.ActMain;

// Checks if the device has USB host support, showing a dialog if not
public final class UsbHostChecker {
	public static boolean checkUsbHostSupport(ActMain activity) {
		boolean hasUsbHost = AppHolder.app.getPackageManager()
				.hasSystemFeature("android.hardware.usb.host");
		if (!hasUsbHost) {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
			builder.setCancelable(true);
			builder.setTitle("USB host mode");
			builder.setMessage("Not supported.");
			builder.setNegativeButton("Close", null);
			// Dismiss and cancel reuse the helper types of BaseActivity's progress dialog, here
			// with different integer arguments.
			builder.setOnDismissListener(new ProgressHandler(1));
			builder.setOnCancelListener(new DialogCancelHandler(2));
			builder.show();
		}
		return hasUsbHost;
	}
}
