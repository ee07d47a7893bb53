/*
 * Builds a tooltip view for a ToolTip owner after a 50 ms delay and attaches it near the owner's
 * target. The owner supplies the flags, text, activity and target id, and gets the new view back
 * through its weak tipView reference. A view is built only when none exists yet. The low byte of
 * the flags picks the side and the next byte the vertical placement; together they add arrow
 * characters to the text and set its gravity. The view is added invisible, and the owner is then
 * registered as layout-change listener on the anchor and on the tooltip.
 */
package app.ui

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import app.ecu.BaseActivity
import com.pelderex.lib.widgets.MyTextView
import com.pelderex.vespadiag.ui.widgets.ToolTip
import com.pelderex.vespadiag.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay

class TooltipShowTask(
    private val owner: ToolTip,
    private val container: BaseActivity,
    private val anchorId: Int
) {
    suspend fun show() {
        // Everything after this wait changes the view tree, so the coroutine has to run on the
        // main thread.
        delay(50L)

        val flags = owner.flags
        var label = owner.text

        // If the activity is gone or the target is not found, nothing is built, but the listener
        // registration at the end still runs.
        owner.activityRef.get()?.let { activity ->
            activity.findViewById<View>(owner.targetId)?.let { target ->
                if (owner.tipView.get() == null) {
                    val tooltip = MyTextView(activity, null, 0)

                    // Held weakly, so the owner's reference alone does not keep the view alive.
                    owner.tipView = WeakReference(tooltip)

                    tooltip.setOnClickListener(owner)
                    tooltip.setTextColor(android.graphics.Color.BLACK)
                    tooltip.setBackgroundResource(R.drawable.tooltip)
                    tooltip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
                    // At density 2.5, 16 dp rounds to 40 px and 8 dp to 20 px.
                    val horizontalPadding = Math.round(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            16F,
                            activity.resources.displayMetrics))
                    val verticalPadding = Math.round(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            8F,
                            activity.resources.displayMetrics))
                    tooltip.setPadding(
                        horizontalPadding,
                        verticalPadding,
                        horizontalPadding,
                        verticalPadding
                    )

                    // In the low byte, 1 and 8 put a fixed > or < beside the text. 2, 4 and 16 use
                    // an arrow picked from the second byte, and any other value leaves the text
                    // unchanged.
                    val side = flags and 255

                    label =
                        when (side) {
                            1 -> "$label  >"
                            8 -> "<  $label"
                            else -> {
                                // A second byte of 256 gives v and 1024 gives ^; anything else,
                                // 512 included, gives *.
                                val vertical = flags and 0xff00
                                val arrow =
                                    when (vertical) {
                                        256 -> "v"
                                        1024 -> "^"
                                        else -> "*"
                                    }
                                // Example: flags 1028 give side 4 and vertical 1024, so ^ goes on
                                // its own line above the label. Side 4 with any other vertical
                                // value keeps the label plain.
                                when (side) {
                                    2 -> " $arrow   $label"
                                    4 ->
                                        when (vertical) {
                                            256 -> "$label\n$arrow"
                                            1024 -> "$arrow\n$label"
                                            else -> label
                                        }
                                    16 -> "$label   $arrow "
                                    else -> label
                                }
                            }
                        }

                    tooltip.text = label

                    // The target must have a ViewGroup parent, or this cast throws.
                    var parent = target.parent as ViewGroup

                    activity.findViewById<View>(android.R.id.content).let { contentView ->
                        // the tooltip goes into the outermost plain layout below the content view or a scroller
                        var group = parent
                        // Walk up from the target's parent. Only layouts of the four listed types
                        // replace group. The walk stops at the content view (the target's parent
                        // itself when the target is the layout's root), a scroller or a ViewPager2,
                        // and the tooltip is added to the last group.
                        while (true) {
                            // Each pass climbs one level before the checks, so the target's own
                            // parent only seeds group and is never itself tested as a scroller or
                            // ViewPager2.
                            if (parent != contentView) parent = parent.parent as ViewGroup
                            if (
                                parent == contentView ||
                                parent is ScrollView ||
                                parent is HorizontalScrollView ||
                                parent is ViewPager2
                            ) {
                                // Example: a target in LinearLayout A, inside ConstraintLayout B,
                                // inside a ScrollView. group moves from A to B, the ScrollView
                                // stops the walk, and the tooltip lands in B.
                                group.addView(tooltip)

                                // addView without params gives the tooltip the group's default
                                // layout params, whose size is then switched to wrap content.
                                tooltip.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                                tooltip.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                val gravity =
                                    when (side) {
                                        4 -> Gravity.CENTER_HORIZONTAL
                                        16 -> Gravity.RIGHT
                                        else -> Gravity.NO_GRAVITY
                                    }

                                // A vertical byte of exactly 512 adds vertical centring to the
                                // side-based gravity.
                                tooltip.gravity =
                                    if ((flags and 65280) == 512) gravity or Gravity.CENTER_VERTICAL else gravity

                                tooltip.minHeight = 0

                                (tooltip.layoutParams as ViewGroup.MarginLayoutParams).let {
                                    // Inside a ConstraintLayout the tooltip is pinned to the
                                    // parent's top-left corner.
                                    if (it is ConstraintLayout.LayoutParams) {
                                        it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                                        it.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                                    }
                                }

                                // A 16 dp elevation draws the tooltip above siblings with lower
                                // elevation.
                                tooltip.elevation =
                                    TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        16F,
                                        activity.resources.displayMetrics)

                                // Added invisible; nothing in this method makes it visible.
                                // The owner shows it once it is laid out next to the target
                                // (ToolTip.onLayoutChange).
                                tooltip.setVisibility(View.INVISIBLE)

                                break
                            } else if (
                                parent is RelativeLayout ||
                                parent is FrameLayout ||
                                parent is ConstraintLayout ||
                                parent is LinearLayout
                            ) {
                                group = parent
                            }
                        }
                    }
                }
            }
        }

        // This runs whether or not a tooltip was built on this call; a missing anchor or a cleared
        // tipView is skipped.
        container.findViewById<View>(anchorId)?.addOnLayoutChangeListener(owner)
        owner.tipView.get()?.addOnLayoutChangeListener(owner)
    }
}
