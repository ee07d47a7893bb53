package app.text

import android.widget.TextView
import androidx.core.widget.TextViewCompat

/** Text looks for views made in code (the Live tab's table cells). */
object TextStyles {
    /** The body text appearance of the platform's Material theme. */
    @JvmStatic
    fun applyDefault(view: TextView) {
        TextViewCompat.setTextAppearance(view, android.R.style.TextAppearance_Material_Body1)
    }
}
