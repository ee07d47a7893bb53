package app.ecu3

import com.pelderex.vespadiag.ui.ActMain

class FlagUpdateTask(private val main: ActMain, private val lb: Boolean) {
    suspend operator fun invoke() {
        main.channel.d()
        // The polling flag changes only between channel d() and e(null).
        main.polling = lb
        main.channel.e(null)
    }
}
