/*
 * Shows a dialog with an optional title and an editable text field, prefilled from the "t" and "s"
 * argument keys. On OK it hides the soft keyboard and sends the entered text to the parent
 * fragment manager as a fragment result under RESULT_KEY. It then dismisses itself through Tasks.
 * onStart sizes the window to the screen width less 16 dp on each side, capped at 360 dp.
 */
package app.ui

import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.SystemServices
import app.worker.Tasks
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.pelderex.lib.widgets.MyMaterialButton
import com.pelderex.lib.widgets.MyTextView
import com.pelderex.vespadiag.R
import kotlin.math.min

class GetStringDialog : DialogFragment, View.OnClickListener {
    var text: String? = null
    var title: String? = null

    constructor()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setStyle(STYLE_NO_TITLE, 0)

        // Without arguments, text and title stay null, so the field starts empty and the title is
        // hidden.
        arguments?.let {
            text = it.getString("s", null)
            title = it.getString("t", null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        val view = inflater.inflate(R.layout.dlggetstring, container, false)
        val titleView = view.findViewById<MyTextView>(R.id.title)!!

        // A null or empty title removes the title view from the layout instead of leaving a blank
        // line.
        if (this.title?.isEmpty() == false) titleView.text = this.title else titleView.setVisibility(View.GONE)
        view.findViewById<TextInputEditText>(R.id.text)!!.setText(text)
        view.findViewById<MyMaterialButton>(R.id.ok)!!.setOnClickListener(this)

        return view
    }

    override fun onDestroyView() {
        Tasks.detach(this)

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        activity?.let { activity ->
            dialog?.window?.let { window ->
                val metrics = DisplayMetrics()

                (if (Build.VERSION.SDK_INT >= 30) {
                    activity.display
                }
                else {
                    @Suppress("DEPRECATION")
                    activity.window.windowManager.defaultDisplay
                })?.getMetrics(metrics)

                // Example: 1080 px wide at density 3 gives 1080 - 48*2 = 984 px, while 360 dp is
                // 1080 px, so the width is 984; on a wide tablet the 360 dp cap wins instead.
                window.setLayout(
                    min(
                        metrics.widthPixels -
                        Math.round(metrics.density * 16) * 2,
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360F, metrics).toInt()
                    ),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.ok) {
            val editText = requireView().findViewById<TextInputEditText>(R.id.text)!!

            // hide the soft keyboard before handing back the result
            if (context != null && editText != null) {
                editText.windowToken?.let { windowToken ->
                    SystemServices.inputMethodManager.value
                        ?.hideSoftInputFromWindow(windowToken, 0)
                }
            }

            val enteredText = editText.text.toString()

            // A listener registered on the parent fragment manager for RESULT_KEY receives this
            // Bundle; if none is registered yet, the fragment result API keeps only the latest
            // result for the key.
            parentFragmentManager.setFragmentResult(
                RESULT_KEY,
                Bundle().apply {
                    putString("t", enteredText)
                }
            )

            Tasks.dismiss(this)
        }
    }

    companion object {
        /** The request key the result Bundle is sent under (fragment result API), the same as its text key. */
        const val RESULT_KEY = "t"
    }
}
