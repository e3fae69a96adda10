/*
 * Builds watch screens in code. dp scales sizes to the activity's density, text makes a styled
 * TextView, and button restyles one into a rounded ripple button with margins. show wraps a
 * content column in a dark, full-screen ScrollView, optionally overlaid with a fixed 24-hour clock
 * bar, and sets it as the activity's content.
 */
package com.cyvevel.autodpi

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextClock
import android.widget.TextView

/** Builds watch screens in code; 002's copy of the members of 001's ViewFactory it uses. */
class WatchUi(private val activity: Activity) {
    /**
     * muted is a grey for secondary text; accent also fills primary buttons.
     */
    val muted = Color.rgb(174, 181, 194)
    val accent = Color.rgb(66, 212, 174)

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(3) is 4.5 + 0.5 = 5.0, which becomes 5.
     */
    fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    fun text(value: String, size: Float, color: Int = Color.WHITE) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(color)
        // Font padding is turned off and replaced by an explicit 3dp above and below.
        includeFontPadding = false
        setPadding(0, dp(3), 0, dp(3))
    }

    // Primary buttons get black text on the accent fill, the others white on dark grey.
    fun button(label: String, primary: Boolean = false, click: () -> Unit) = text(label, 12f).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(39)
        // Replaces text()'s vertical-only padding with 6dp on all sides.
        setPadding(dp(6), dp(6), dp(6), dp(6))
        setTextColor(if (primary) Color.BLACK else Color.WHITE)
        // With a null mask, the grey ripple is bounded by the rounded fill layer.
        background = RippleDrawable(
            ColorStateList.valueOf(Color.GRAY),
            GradientDrawable().apply {
                setColor(if (primary) accent else Color.rgb(29, 32, 38))
                cornerRadius = dp(6).toFloat()
            },
            null,
        )
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the button is full width and its own
        // height. These params fit only a LinearLayout parent.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(7)
            bottomMargin = dp(5)
        }
        setOnClickListener { click() }
    }

    /** Shows [content] scrollable on a dark screen; [clock] overlays a 24-hour clock at the top. */
    fun show(content: LinearLayout, clock: Boolean) {
        val root = FrameLayout(activity).apply { setBackgroundColor(Color.rgb(9, 10, 12)) }
        // Round screens get 30dp of side padding instead of 18 to keep content away from the
        // curved edge.
        val side = if (activity.resources.configuration.isScreenRound) 30 else 18
        root.addView(ScrollView(activity).apply {
            // clipToPadding off lets content scroll through the padding, and fillViewport
            // stretches short content to the screen height.
            clipToPadding = false
            isFillViewport = true
            // With the clock, the top padding grows from 12 to 34dp so the first row starts below
            // the 25dp clock bar.
            setPadding(dp(side), dp(if (clock) 34 else 12), dp(side), dp(54))
            addView(content, FrameLayout.LayoutParams(-1, -2))
        }, FrameLayout.LayoutParams(-1, -1))
        // Added after the ScrollView, the clock draws on top. Its opaque background hides content
        // scrolling under it, and both formats are HH:mm, so it shows 24-hour time regardless of
        // the device setting.
        if (clock) root.addView(TextClock(activity).apply {
            format12Hour = "HH:mm"
            format24Hour = "HH:mm"
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(9, 10, 12))
        }, FrameLayout.LayoutParams(-1, dp(25), Gravity.TOP))
        activity.setContentView(root)
    }
}
