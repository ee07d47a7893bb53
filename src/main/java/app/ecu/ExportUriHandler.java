package app.ecu;

import android.net.Uri;

import app.background.CopyFileCoroutine;
import androidx.lifecycle.LifecycleOwnerKt;
import java.io.File;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.jvm.functions.Function1;

// Copies the file to the picked document in the activity's scope
public final class ExportUriHandler implements Function1<Uri, Unit> {
	public final BaseActivity activity;
	public final Function1<? super Uri, Unit> callback;
	public final File file;

	public ExportUriHandler(BaseActivity activity, Function1<? super Uri, Unit> callback, File file) {
		super();
		this.activity = activity;
		this.callback = callback;
		this.file = file;
	}

	@Override
	public final Unit invoke(Uri value) {
		// The callback receives the picked document as an Object; anything but a Uri makes this
		// cast throw ClassCastException.
		Uri uri = (Uri) value;
		BaseActivity activity = this.activity;
		// The copy runs in a launched coroutine, so invoke returns Unit before any bytes are
		// written.
		BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CopyFileCoroutine(
						activity, callback, uri, file));
		return Unit.INSTANCE;
	}
}
