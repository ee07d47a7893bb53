/*
 * Material button whose text setters all go through a lazily created TextAutoSizer. The sizer is
 * handed three things: a reader for the current pixel text size, a pixel size setter, and the base
 * class setText.
 */
package com.pelderex.lib.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import app.ui.TextAutoSizer
import com.google.android.material.button.MaterialButton

class MyMaterialButton(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs) {

    // -----------------------------------------------------------------------------------------
    //
    // Text
    //
    // -----------------------------------------------------------------------------------------

    /**
     * Auto-Size
     */
    private var textAutoSizer: TextAutoSizer? = null
    /**
     * Builds the sizer on first use and returns the same instance on every later call.
     */
    private fun getTextAutoSize(): TextAutoSizer {
        if (textAutoSizer == null) {
            textAutoSizer = TextAutoSizer(
                this,
                { textSize },
                { size -> setTextSize(TypedValue.COMPLEX_UNIT_PX, size) },
                { sequence, type -> super.setText(sequence, type) })
        }
        return textAutoSizer!!
    }

    /**
     * Routes text changes through the sizer, which writes back via super.setText, so the sizer's
     * own writes do not re-enter this override.
     */
    override fun setText(sequence: CharSequence?, type: TextView.BufferType?) =
        getTextAutoSize().setText(sequence, type)

    fun setTextRes(id: Int) = getTextAutoSize().setTextRes(id)

    fun setTextInteger(value: Int) = getTextAutoSize().setTextInteger(value)

    companion object {
        private const val DEFAULT_VALUE = 0
    }
}
