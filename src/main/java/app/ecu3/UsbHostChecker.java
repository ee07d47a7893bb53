package app.ecu3;

import android.content.Context;

import app.billing.DialogCancelHandler;
import app.ui.ProgressHandler;
import app.util.AppHolder;
import appcompat.AlertParams;
import com.pelderex.vespadiag.ui.ActMain;
import dialogs.AlertDialogBuilder;

// Checks if the device has USB host support, showing a dialog if not
public final class UsbHostChecker {
	/**
	 * Returns whether the platform reports USB host support. When it does not, a cancelable notice
	 * is shown and false returned at once, without waiting for the dialog.
	 */
	public static boolean checkUsbHostSupport(ActMain activity) {
		Context context = AppHolder.app;
		boolean hasUsbHost = context.getPackageManager()
				.hasSystemFeature("android.hardware.usb.host");
		if (!hasUsbHost) {
			AlertDialogBuilder builder = new AlertDialogBuilder(activity);
			AlertParams params = (AlertParams) builder.params;
			params.cancelable = true;
			params.title = "USB host mode";
			params.message = "Not supported.";
			builder.setAction(null);
			params.onDismissListener = new ProgressHandler(1);
			params.onCancelListener = new DialogCancelHandler(2);
			builder.show();
		}
		return hasUsbHost;
	}
}
