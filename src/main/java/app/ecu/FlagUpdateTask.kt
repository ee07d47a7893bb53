package app.ecu

import com.pelderex.vespadiag.ui.ActMain

class FlagUpdateTask(private val main: ActMain, private val lb: Boolean) {
    suspend operator fun invoke() {
        main.channelHandle.lock()
        // The polling flag changes only while the channel lock is held.
        main.active = lb
        main.channelHandle.unlock()
    }
}
