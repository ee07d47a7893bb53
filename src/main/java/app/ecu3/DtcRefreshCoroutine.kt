package app.ecu3

import androidx.viewpager2.widget.ViewPager2
import app.device.DeviceLink
import app.link.LinkWaiter
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.withContext

suspend fun refreshDtcs(main: ActMain) {
    val link = main.deviceLink ?: return
    try {
        // A successful wait and DTC request return here, so the disconnect below runs only when
        // the wait or the request throws.
        LinkWaiter.await(link, 100L)
        val adapter = (main.pagerBinding!!.E as ViewPager2).adapter as PagerFragmentAdapter?
        adapter?.findFragmentByClass(DtcFragment::class.java)?.requestDtcs(false, ValueState(main, 0))
        return
    } catch (e: Throwable) {
        // any failure drops the link below
    }
    // The link is disconnected on its own scope, and then the UI is refreshed to show the dropped
    // link.
    withContext(link.scope) { link.disconnect() }
    main.refreshUi()
}

suspend fun refreshDtcsSession(main: ActMain, dtcSession: DeviceLink) {
    // taken here, released only on the normal path at the end
    main.channel.d()
    try {
        // The unbounded wait runs only while main is running and not stopping, ready is not 2, and
        // the queue still holds work.
        if (main.isRunning && !main.isStopping && dtcSession.ready != 2 && !dtcSession.queue.isEmpty())
            LinkWaiter.await(dtcSession, Long.MAX_VALUE)
    } catch (e: Throwable) {
        withContext(dtcSession.scope) { dtcSession.disconnect() }
    }
    main.channel.e(null)
}
