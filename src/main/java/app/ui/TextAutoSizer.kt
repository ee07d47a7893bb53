package app.ui

import android.graphics.Paint
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Text setter for MyTextView and MyMaterialButton: skips text that did not change, and shrinks the
 * text size below the view's own size until the longest line fits the view's width (again on
 * each width change). A view that wraps its content keeps its own size.
 *
 * textSize reads the view's size in px, setTextSize writes it in px, superSetText is the view's
 * own TextView.setText.
 */
class TextAutoSizer(
    private val view: TextView,
    private val textSize: () -> Float,
    private val setTextSize: (Float) -> Unit,
    private val superSetText: (CharSequence?, TextView.BufferType?) -> Unit
) : View.OnLayoutChangeListener {

    /** The string resource last shown by setTextRes, NO_RES when the text came from elsewhere. */
    var textResId: Int = NO_RES

    private var shown = false
    private var lastText: CharSequence? = null
    private var lastType: TextView.BufferType? = null
    private var lastInteger: Long? = null
    /** The view's own text size; the fitted size never exceeds it. */
    private var fullSize = 0f
    /** The size this class last set, to notice a size set from outside. */
    private var fittedSize = 0f
    private val paint = Paint()

    fun setText(sequence: CharSequence?, type: TextView.BufferType?) {
        textResId = NO_RES
        lastInteger = null
        show(sequence, type)
    }

    fun setTextRes(id: Int) {
        if (id == textResId) return
        lastInteger = null
        show(view.context.getText(id), TextView.BufferType.NORMAL)
        textResId = id
    }

    fun setTextInteger(value: Int) = setTextInteger(value.toLong())

    fun setTextInteger(value: Long) {
        if (lastInteger == value) return
        textResId = NO_RES
        show(value.toString(), TextView.BufferType.NORMAL)
        lastInteger = value
    }

    private fun show(sequence: CharSequence?, type: TextView.BufferType?) {
        if (shown && type == lastType && sequence == lastText) return
        if (!shown) view.addOnLayoutChangeListener(this)
        shown = true
        lastText = sequence
        lastType = type
        fit(sequence)
        superSetText(sequence, type)
    }

    private fun fit(sequence: CharSequence?) {
        val current = textSize()
        if (fullSize == 0f || current != fittedSize) fullSize = current
        var size = fullSize
        val available = view.width - view.compoundPaddingLeft - view.compoundPaddingRight
        val wraps = view.layoutParams?.width == ViewGroup.LayoutParams.WRAP_CONTENT
        if (!wraps && available > 0 && !sequence.isNullOrEmpty()) {
            paint.set(view.paint)
            paint.textSize = fullSize
            var widest = 0f
            for (line in sequence.split('\n')) widest = maxOf(widest, paint.measureText(line))
            if (widest > available) size = maxOf(1f, fullSize * available / widest)
        }
        fittedSize = size
        if (size != current) setTextSize(size)
    }

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // A sizer that no longer holds the view's text (replaced by another) leaves it alone.
        if (shown && right - left != oldRight - oldLeft && TextUtils.equals(view.text, lastText)) {
            val before = textSize()
            fit(lastText)
            if (textSize() != before) view.post { view.requestLayout() }
        }
    }

    companion object {
        /** MyTextView's value for "no text resource". */
        const val NO_RES = -2147483647
    }
}
