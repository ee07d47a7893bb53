package app.ecu

import com.pelderex.vespadiag.ui.ActMain

class FlagUpdateTask(private val main: ActMain, private val active: Boolean) {
    suspend operator fun invoke() {
        main.channelHandle.lock()
        // The polling flag changes only while the channel lock is held.
        main.active = active
        main.channelHandle.unlock()
    }
}
