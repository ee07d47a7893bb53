package app.device

import app.background.BackgroundCoroutine
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun connect(deviceLink:DeviceLink, activity: ActMain, requestPermission:Boolean ) {
    // The link becomes the owner's callback and the owner connects (asking for USB permission when
    // requestPermission is set) before the background step runs on the link thread.
    deviceLink.owner.callback = deviceLink
    deviceLink.owner.connect(requestPermission)
    withContext(deviceLink.dispatcher, BackgroundCoroutine(deviceLink, null, 6) as suspend CoroutineScope.() -> Any?)
}
