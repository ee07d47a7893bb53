/*
 * Provides the dialog for editing a bin's limits. onCreate reads the name and BinInfo from the
 * fragment arguments, and onCreateView fills the fields from them. On save, onClick writes the
 * clamped values back into that same BinInfo and posts it to the parent fragment manager under
 * BinFragment.EDIT_RESULT. Speeds are shown as the stored value divided by 4.
 */
package app.ecu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import app.util.SystemServices
import app.worker.Tasks
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.databinding.DlgbineditBinding

class BinEditDialog : DialogFragment(), View.OnClickListener {
    var binInfo: BinInfo? = null
    var binding: DlgbineditBinding? = null
    var binName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args=arguments
        if (args!=null) {
            binName=args.getString("name")
            binInfo=BundleCompat.getParcelable(args, "info", BinInfo::class.java)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val b = DlgbineditBinding.inflate(inflater, parent, false)
        b.save.setOnClickListener(this)
        b.cancel.setOnClickListener(this)
        // Shows only the text before the first ".bin", so "tune.bin" shows "tune"; a name without
        // ".bin" shows whole.
        b.name.text = binName!!.split(".bin").get(0)
        b.rpmLimitEdit.setText(binInfo!!.rpm.toString())
        // A stored speed of 520 shows 130; when speedP is 0 or less, the field is hidden and
        // onClick leaves speed untouched.
        if (binInfo!!.speedP>0) b.speedLimitEdit.setText((binInfo!!.speed/4).toString())
        else {
            b.speedLimitText.visibility=View.GONE
            b.speedLimitEdit.visibility=View.GONE
        }
        if (binInfo!!.speed2P>0) b.speedLimit2Edit.setText((binInfo!!.speed2/4).toString())
        else {
            b.speedLimit2Text.visibility=View.GONE
            b.speedLimit2Edit.visibility=View.GONE
        }
        // The checkbox is set from asrThing but then always hidden, yet onClick still writes it
        // back when asrThingPos is positive.
        b.asrThingEdit.isChecked = binInfo!!.asrThing != 0
        b.asrThingText.visibility=View.GONE
        b.asrThingEdit.visibility=View.GONE
        binding=b
        return b.root
    }

    override fun onDestroyView() {
        Tasks.detach(this)
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        v?.apply {
            if (id==R.id.cancel) Tasks.dismiss(this@BinEditDialog)
            else if (id==R.id.save) {
                binding?.apply {
                    // Empty or non-numeric text becomes 0 and then 5000; "20000" becomes 15000.
                    binInfo!!.rpm=(rpmLimitEdit.text.toString().toIntOrNull() ?: 0).coerceIn(5000, 15000)
                    // Typed "300" clamps to 250 and is stored as 1000; empty text stores 200.
                    if (binInfo!!.speedP>0) binInfo!!.speed=(speedLimitEdit.text.toString().toIntOrNull() ?: 0).coerceIn(50, 250)*4
                    if (binInfo!!.speed2P>0) binInfo!!.speed2=(speedLimit2Edit.text.toString().toIntOrNull() ?: 0).coerceIn(50, 250)*4
                    if (binInfo!!.asrThingPos>0) binInfo!!.asrThing=if(asrThingEdit.isChecked) 1 else 0
                    parentFragmentManager.setFragmentResult(BinFragment.EDIT_RESULT, Bundle().apply { putParcelable("info", binInfo) })
                }
                // The keyboard is hidden through the focused view's window token before the dialog
                // is dismissed.
                val token = activity?.currentFocus?.windowToken
                if (token != null) SystemServices.inputMethodManager.value?.hideSoftInputFromWindow(token, 0)
                Tasks.dismiss(this@BinEditDialog)
            }
        }
    }
}
