/*
 * Builds and shows at most one info dialog per instance at a time. The rows are filled through
 * row(), and each action button closes the dialog before running its callback. A dismiss listener
 * clears the held reference, so a later show() call can open a fresh dialog.
 */
package com.alranix.barsy.pos

import android.app.Activity
import android.app.Dialog
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Info dialog for the POS: the current URL and the app version as
 * label/value rows, reload, home and close buttons and the privacy
 * policy link.
 */
class PosInfoDialog(
    private val activity: Activity,
    private val onReload: () -> Unit,
    private val onHome: () -> Unit,
) {
    /**
     * Holds a dialog only while one is open; the dismiss listener and dismiss() reset it to null.
     */
    private var dialog: Dialog? = null

    fun show(currentUrl: String) {
        // Returns early if a dialog is already showing, so repeated calls never stack two dialogs.
        if (dialog?.isShowing == true) return
        val dialog = activity.createAppDialog(R.layout.dialog_pos_info)
        val rows = dialog.findViewById<ViewGroup>(R.id.info_rows)

        // The URL row is left out for an empty URL; the version row is always added.
        if (currentUrl.isNotEmpty()) row(rows, R.string.pos_info_current_url, currentUrl)
        row(rows, R.string.pos_info_version, "1.55")

        dialog.findViewById<View>(R.id.action_reload).setOnClickListener {
            // The dialog is dismissed before the callback runs, so the dismiss listener has
            // already cleared the field by the time reload logic executes.
            dialog.dismiss(); onReload()
        }
        dialog.findViewById<View>(R.id.action_home).setOnClickListener {
            dialog.dismiss(); onHome()
        }
        dialog.findViewById<TextView>(R.id.action_privacy_policy).apply {
            underlineAsLink()
            setOnClickListener { dialog.dismiss(); activity.showPrivacyPolicy() }
        }
        dialog.findViewById<View>(R.id.action_close).setOnClickListener { dialog.dismiss() }
        // Whatever closes the dialog, this listener clears the field so the guard in show() lets
        // the next call through.
        dialog.setOnDismissListener { this.dialog = null }

        this.dialog = dialog
        dialog.show()
        activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    /**
     * Does nothing beyond clearing the field when no dialog is held.
     */
    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    private fun row(container: ViewGroup, labelRes: Int, value: String) {
        // Passing false for attachToRoot applies the container's layout params without attaching,
        // so the explicit addView below adds the row exactly once.
        val row = activity.layoutInflater.inflate(R.layout.dialog_info_row, container, false)
        row.findViewById<TextView>(R.id.info_label).setText(labelRes)
        row.findViewById<TextView>(R.id.info_value).text = value
        container.addView(row)
    }
}
