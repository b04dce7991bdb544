/*
 * Builds a title-less dialog from a layout resource, with a transparent window background and a
 * width of 88% of the screen, capped at 420dp.
 */
package com.alranix.barsy.pos

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Window

/**
 * Create a styled modal dialog using a layout resource.
 */
fun Activity.createAppDialog(layoutRes: Int): Dialog {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(layoutRes)

    dialog.window?.let { window ->
        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))

        val metrics = resources.displayMetrics
        // For example, on a 1080px-wide screen at density 2.75, the width is 950 and the cap is
        // 1155, so the dialog is 950px wide.
        val width = (metrics.widthPixels * 0.88f).toInt()
        val maxWidth = (420 * metrics.density).toInt() // ~420dp in pixels
        window.setLayout(
            minOf(width, maxWidth),
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    return dialog
}
