package app.ecu3;

import android.net.Uri;

import app.background.CopyFileCoroutine;
import core.Unit;
import functions.UriCallback;
import java.io.File;
import launcher.CoroutineUtils;

// Copies the file to the picked document in the activity's scope
public final class ExportUriHandler implements UriCallback {
	public final BaseActivity activity;
	public final UriCallback callback;
	public final File file;

	public ExportUriHandler(BaseActivity activity, UriCallback callback, File file) {
		super();
		this.activity = activity;
		this.callback = callback;
		this.file = file;
	}

	@Override
	public final Object onUri(Object value) {
		// The callback receives the picked document as an Object; anything but a Uri makes this
		// cast throw ClassCastException.
		Uri uri = (Uri) value;
		BaseActivity activity = this.activity;
		// The copy runs in a launched coroutine, so onUri returns Unit before any bytes are
		// written.
		CoroutineUtils.launch(androidx.lifecycle.p0_2.e(activity), null, new CopyFileCoroutine(
						activity, callback, uri, file, null),
				3);
		return Unit.INSTANCE;
	}
}
