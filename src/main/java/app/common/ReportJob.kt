package app.common

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import app.device.DeviceLink
import com.pelderex.vespadiag.MyApp
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * The app's own jobs launched by kind (the continuation arguments are unused).
 * Kind 13, from ActMain's Support menu: builds the support report (AppActionCoroutine 15), puts it
 * into a support e-mail (AppActionCoroutine 9) and opens the mail app; a failure shows the error
 * dialog (case 11).
 * The (link, code, message) form, launched by IsoTpEndpoint when the adapter closes with an error,
 * hands the error to the link's screen as ActMain.showError(message, level = code).
 */
class ReportJob private constructor(
    private val owner: Any,
    private val code: Int,
    private val message: String?,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {

    constructor(owner: Any, continuation: Continuation<*>?, kind: Int) : this(owner, 0, null, kind)

    constructor(link: DeviceLink, code: Int, message: String, continuation: Continuation<*>?) :
        this(link, code, message, CLOSE_ERROR)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            13 -> {
                val main = owner as ActMain
                try {
                    val report = Ref.ObjectRef<Any?>()
                    withContext(Dispatchers.IO, AppActionCoroutine(main, report, null, 15) as suspend CoroutineScope.() -> Any?)
                    val intent = Ref.ObjectRef<Any?>()
                    withContext(Dispatchers.IO, AppActionCoroutine(intent, report.element as String, null, 9) as suspend CoroutineScope.() -> Any?)
                    main.startActivity(intent.element as Intent)
                } catch (e: Throwable) {
                    main.lifecycleScope.launch(block = AppActionCoroutine(main, e, null, 11) as suspend CoroutineScope.() -> Unit)
                }
            }
            // The link's screen, or the started ActMain when a disconnect has already cleared the
            // link's activity (the close's state 0 and this report race to the main thread).
            CLOSE_ERROR -> ((owner as DeviceLink).activity ?: MyApp.weakInstance.get() as? ActMain)?.showError(message!!, code)
        }
    }

    private companion object {
        const val CLOSE_ERROR = -1
    }
}
