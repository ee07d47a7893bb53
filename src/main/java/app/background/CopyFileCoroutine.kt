package app.background

import android.net.Uri
import app.common.AppActionCoroutine
import androidx.lifecycle.lifecycleScope
import app.ecu.BaseActivity
import app.ecu.FileTransferJob
import app.util.IoUtils
import java.io.Closeable
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies [file] into the document [uri] the user created (FileTransferJob mode 0), closes both
 * streams, shows an error dialog on failure, and on success hands [uri] to [callback].
 */
class CopyFileCoroutine(
    private val activity: BaseActivity,
    private val callback: Function1<Uri, Unit>?,
    private val uri: Uri,
    private val file: File
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val input = Ref.ObjectRef<Any?>()
        val output = Ref.ObjectRef<Any?>()
        try {
            activity.showProgressMessage("Saving", true, null)
            withContext(Dispatchers.IO, FileTransferJob(input, file, output, uri, null) as suspend CoroutineScope.() -> Any?)
        } catch (t: Throwable) {
            activity.lifecycleScope.launch(block = AppActionCoroutine(activity, t, null, 11) as suspend CoroutineScope.() -> Unit)
            return
        } finally {
            IoUtils.closeQuietly(input.element as Closeable?)
            IoUtils.closeQuietly(output.element as Closeable?)
            activity.showProgressMessage(null, true, null)
        }
        callback?.invoke(uri)
    }
}
