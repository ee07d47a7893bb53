/*
 * Material text view that routes text setting through a lazily built TextAutoSizer and caches the
 * last text colour and background it applied, skipping base class calls when the same value is set
 * again. Text colour and background each keep a mode field recording which setter ran last, so a
 * cached value only counts as a match when it came from the same kind of setter. Text size and
 * visibility are likewise forwarded only when they change. The two-argument constructor also reads
 * the background and text resource ids from the layout.
 */
package com.pelderex.lib.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import app.ui.TextAutoSizer
import com.google.android.material.textview.MaterialTextView

class MyTextView : MaterialTextView {
    companion object {
        private val ATTRIBUTES = intArrayOf(android.R.attr.background, android.R.attr.text)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (attrs != null) {
            // Pick up the background and text resources given in the layout.
            val array: TypedArray = context.obtainStyledAttributes(attrs, ATTRIBUTES, 0, 0)
            try {
                // Only the cache field is set here and backgroundMode stays 0, so the first
                // setBackgroundResource call is still forwarded even when it passes this same id.
                backgroundResId = array.getResourceId(0, -2147483647)
                // getTextAutoSize() creates the sizer here and stores the layout's text resource
                // id on it, or NO_RES when the layout gives none.
                getTextAutoSize().textResId = array.getResourceId(1, TextAutoSizer.NO_RES)
            } finally {
                // A TypedArray must be recycled even if a read throws, hence the finally.
                array.recycle()
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // -----------------------------------------------------------------------------------------
    //
    // Text
    //
    // -----------------------------------------------------------------------------------------

    /**
     * We need to over ride the text set methods to add Auto-Size handling.
     */
    private var textAutoSizer: TextAutoSizer? = null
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
     * Override text methods.
     */
    override fun setText(sequence: CharSequence?, type: TextView.BufferType?) =
        getTextAutoSize().setText(sequence, type)

    fun setTextRes(id: Int) = getTextAutoSize().setTextRes(id)

    fun setTextInteger(value: Int) = getTextAutoSize().setTextInteger(value)
    fun setTextInteger(value: Long) = getTextAutoSize().setTextInteger(value)

    /**
     * Override text size method and only write to base if value changed.
     */
    override fun setTextSize(unit: Int, size: Float) {
        // A pixel size equal to the current textSize is dropped; other units are always forwarded
        // because textSize is in pixels and cannot be compared directly, e.g. setTextSize(PX, 24f)
        // at 24px is dropped but setTextSize(SP, 24f) is not.
        if (unit != TypedValue.COMPLEX_UNIT_PX || size != textSize) {
            super.setTextSize(unit, size)
        }
    }

    /**
     * Override text color methods and only write to base if value changed.
     */
    private var textColorValue: Int? = null
    private var textColorStateList: ColorStateList? = null
    private var textColorMode: Int = 0
    override fun setTextColor(colorNew: Int) {
        val cached = textColorValue
        // Mode 1 means the last colour came from this Int setter; after a ColorStateList was set,
        // even an equal colour is forwarded.
        if (textColorMode != 1 || cached == null || cached != colorNew) {
            textColorMode = 1
            textColorValue = colorNew
            textColorStateList = null
            super.setTextColor(colorNew)
        }
    }

    override fun setTextColor(colorListNew: ColorStateList?) {
        val cached = textColorStateList
        // Compared by reference, so an equal but distinct ColorStateList is still forwarded, and
        // null after a non-null list is forwarded too.
        if (textColorMode != 2 || cached !== colorListNew) {
            textColorMode = 2
            textColorStateList = colorListNew
            textColorValue = null
            super.setTextColor(colorListNew)
        }
    }

    // -----------------------------------------------------------------------------------------
    //
    // Background
    //
    // -----------------------------------------------------------------------------------------

    /**
     * Modify the background setters so we only update when values actually change.
     */
    private var backgroundColorValue: Int? = null
    private var backgroundResId: Int? = null
    private var backgroundDrawableValue: Drawable? = null
    private var backgroundMode = 0
    /**
     * Set while the base class applies a background, so nested calls it makes into the other
     * overridden setters pass straight through without rewriting the mode and caches.
     */
    private var inBackgroundUpdate = false

    override fun setBackgroundResource(resId: Int) {
        if (inBackgroundUpdate) {
            super.setBackgroundResource(resId)
            return
        }
        val cached = backgroundResId
        // Skips only when the last background came from setBackgroundResource with this same id
        // and no other background setter has run since.
        if (backgroundMode == 1 && cached != null && cached == resId) {
            return
        }
        backgroundMode = 1
        backgroundResId = resId
        backgroundDrawableValue = null
        backgroundColorValue = null
        inBackgroundUpdate = true
        super.setBackgroundResource(resId)
        inBackgroundUpdate = false
    }

    override fun setBackgroundDrawable(backgroundNew: Drawable?) {
        if (inBackgroundUpdate) {
            super.setBackgroundDrawable(backgroundNew)
            return
        }
        // Uses equals rather than identity, and also matches when both old and new drawables are
        // null.
        if (backgroundMode == 3 && backgroundDrawableValue == backgroundNew) {
            return
        }
        backgroundMode = 3
        backgroundDrawableValue = backgroundNew
        backgroundResId = null
        backgroundColorValue = null
        inBackgroundUpdate = true
        super.setBackgroundDrawable(backgroundNew)
        inBackgroundUpdate = false
    }

    override fun setBackgroundColor(color: Int) {
        if (inBackgroundUpdate) {
            super.setBackgroundColor(color)
            return
        }
        val cached = backgroundColorValue
        if (backgroundMode == 2 && cached != null && cached == color) {
            return
        }
        backgroundMode = 2
        backgroundColorValue = color
        backgroundResId = null
        backgroundDrawableValue = null
        inBackgroundUpdate = true
        super.setBackgroundColor(color)
        inBackgroundUpdate = false
    }

    /**
     * Only set visibility when value changes.
     */
    override fun setVisibility(visibility: Int) {
        // Repeated calls with the current visibility never reach View.
        if (this.visibility != visibility) {
            super.setVisibility(visibility)
        }
    }
}
