package app.device

import app.background.BackgroundCoroutine
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.withContext

suspend fun connect(deviceLink:DeviceLink, activity: ActMain, v:Boolean ) {
    // The owner's active flag is set before the background step runs on the link thread.
    deviceLink.owner.setActive(v)
    withContext(deviceLink.scope, BackgroundCoroutine(deviceLink, null))
}
