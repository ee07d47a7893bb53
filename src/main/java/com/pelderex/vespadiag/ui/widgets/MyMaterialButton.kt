package com.pelderex.vespadiag.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import widgetkit.TextAutoSize

/**
 * Material button that sizes its text to the available space.
 */
class MyMaterialButton(context: Context, attrs: AttributeSet) : MaterialButton(context, attrs) {

    var textAutoSizeHelper: TextAutoSize? = null
    /**
     * Built on first access rather than in an initializer, so it still works when setText runs
     * from the superclass constructor.
     */
    private val textAutoSize: TextAutoSize
        get() {
            var textAutoSizeHelper = this.textAutoSizeHelper
            if (textAutoSizeHelper == null) {
                textAutoSizeHelper = TextAutoSize(
                    this,
                    { width },
                    { textSize },
                    { text, type -> super.setText(text, type) }
                )
                this.textAutoSizeHelper = textAutoSizeHelper
            }
            return textAutoSizeHelper
        }

    fun setTextRes(id: Int) {
        textAutoSize.setTextRes(id)
    }

    fun setTextInteger(value: Int) {
        textAutoSize.setInteger(value)
    }

    /**
     * Every setText call goes through the auto-size helper.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        textAutoSize.setText(text, type)
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
