package app.ecu

import app.device.DeviceLink
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.withContext

suspend fun refreshDtcs(main: ActMain) {
    val link = main.link ?: return
    try {
        // A successful wait and DTC request return here, so the disconnect below runs only when
        // the wait or the request throws.
        EcuFileService.awaitIdle(link, 100L)
        val adapter = main.binding.pager.adapter as PagerFragmentAdapter?
        adapter?.findFragmentByClass(DtcFragment::class.java)?.requestDtcs(false, MainActionTask(main, 0))
        return
    } catch (e: Throwable) {
        // any failure drops the link below
    }
    // The link is disconnected on its own scope, and then the UI is refreshed to show the dropped
    // link.
    withContext(link.dispatcher) { link.disconnect() }
    main.updateMenuState()
}

suspend fun refreshDtcsSession(main: ActMain, dtcSession: DeviceLink) {
    // taken here, released in the finally block on every path
    main.channelHandle.lock()
    try {
        // The unbounded wait runs only while main is resumed and not finishing, ready is not 2, and
        // no job holds the link.
        if (main.resumed && !main.isFinishing && dtcSession.ready != 2 && !dtcSession.queue.isLocked)
            EcuFileService.awaitIdle(dtcSession, Long.MAX_VALUE)
    } catch (e: Throwable) {
        withContext(dtcSession.dispatcher) { dtcSession.disconnect() }
    } finally {
        main.channelHandle.unlock()
    }
}
