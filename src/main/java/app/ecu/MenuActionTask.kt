/*
 * Runs one menu action for a BinFragment. It asks the host activity to run a connection test with
 * arguments chosen by the variant, and only if that returns true does it open a document picker
 * whose handler is also chosen by the variant. The activity is cast to ActMain on each use, so the
 * fragment must be attached to an ActMain.
 */
package app.ecu

import com.pelderex.vespadiag.ui.ActMain

/**
 * Variants 0 to 2 post a UriHandler with code 1, 4 or 5 after connecting. Variant 0 passes false
 * as the first argument.
 */
class MenuActionTask(private val host: BinFragment, private val variant:Int) {
    suspend operator fun invoke() {
        if(variant == 0){
            // No picker opens when the test returns false.
            if (((host.requireActivity() as ActMain).runConnectionTest(false, false, 0, false))) {
                (host.requireActivity() as ActMain).pickDocument(UriHandler(host, 1))
            }
        } else if (variant==1) {
            if ((host.requireActivity() as ActMain).runConnectionTest(true, false, 0, false)) {
                (host.requireActivity() as ActMain).pickDocument(UriHandler(host, 4))
            }
        } else if (variant==2) {
            if ((host.requireActivity() as ActMain).runConnectionTest(true, false, 0, false)) {
                (host.requireActivity() as ActMain).pickDocument(UriHandler(host, 5))
            }
        } else if (variant==3) {
            // Variant 3 tests with true, true, 3, true and hands the current device to a
            // UriPickHandler with mode 0.
            if ((host.requireActivity() as ActMain).runConnectionTest(
                    true,
                    true,
                    3,
                    true
                )
            ) {
                // Nothing is posted when currentDevice() is null, even if the connect call
                // returned true.
                host.currentDevice()?.let { (host.requireActivity() as ActMain).pickDocument(UriPickHandler(host, it, 0)) }
            }
        } else {
            // Every variant other than 0 to 3, including negative ones, lands here and uses mode 1
            // instead of 0.
            if ((host.requireActivity() as ActMain).runConnectionTest(
                    true,
                    true,
                    3,
                    true
                )
            ) {
                host.currentDevice()?.let { (host.requireActivity() as ActMain).pickDocument(UriPickHandler(host, it, 1)) }
            }
        }
    }
}
