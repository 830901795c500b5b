/*
 * Stand-in for the SimpleTooltip library, which no registry reachable here serves: a small tooltip
 * in a PopupWindow below the anchor view, with just the Builder calls the app makes.
 */
package io.github.douglasjunior.androidSimpleTooltip

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

class SimpleTooltip private constructor(private val builder: Builder) {
    val popupWindow = PopupWindow(builder.context)

    fun show() {
        val margin = builder.margin.toInt()
        val text = TextView(builder.context).apply {
            text = builder.text
            maxWidth = builder.maxWidth.toInt()
            setPadding(margin, margin, margin, margin)
            setBackgroundColor(builder.backgroundColor)
            if (builder.dismissOnInsideTouch) setOnClickListener { popupWindow.dismiss() }
        }
        popupWindow.contentView = text
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.setBackgroundDrawable(ColorDrawable(builder.backgroundColor))
        popupWindow.isOutsideTouchable = builder.dismissOnOutsideTouch
        popupWindow.isFocusable = builder.dismissOnOutsideTouch
        if (!builder.animated) popupWindow.animationStyle = 0
        popupWindow.showAsDropDown(builder.anchorView, 0, margin)
    }

    fun dismiss() = popupWindow.dismiss()

    class Builder(internal val context: Context) {
        internal var anchorView: View? = null
        internal var text: CharSequence = ""
        internal var margin = 0f
        internal var dismissOnInsideTouch = true
        internal var dismissOnOutsideTouch = true
        internal var maxWidth = 0f
        internal var backgroundColor = 0
        internal var animated = false

        fun anchorView(view: View) = apply { anchorView = view }
        fun text(text: CharSequence) = apply { this.text = text }
        // The library places the tooltip on the side of the anchor given by the gravity, but this
        // stub ignores the value.
        fun gravity(gravity: Int) = this // always below the anchor
        fun animationDuration(duration: Long) = this // no animation
        fun arrowColor(color: Int) = this // no arrow
        fun margin(margin: Float) = apply { this.margin = margin }
        fun dismissOnInsideTouch(dismiss: Boolean) = apply { dismissOnInsideTouch = dismiss }
        fun dismissOnOutsideTouch(dismiss: Boolean) = apply { dismissOnOutsideTouch = dismiss }
        fun maxWidth(width: Float) = apply { maxWidth = width }
        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun animated(animated: Boolean) = apply { this.animated = animated }
        fun transparentOverlay(transparent: Boolean) = this // no overlay
        // The library's build throws IllegalArgumentException when no anchor view was set, but
        // this stub checks nothing.
        fun build() = SimpleTooltip(this)
    }
}
