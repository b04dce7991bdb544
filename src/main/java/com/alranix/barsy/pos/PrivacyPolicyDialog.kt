/*
 * Extension helpers: one opens a dialog whose WebView shows the policy page with
 * PrivacyPolicyWebViewClient handling link clicks; the other makes a TextView look like a link.
 */
package com.alranix.barsy.pos

import android.app.Activity
import android.graphics.Paint
import android.view.View
import android.webkit.WebView
import android.widget.TextView

fun Activity.showPrivacyPolicy() {
    val dialog = createAppDialog(R.layout.dialog_privacy_policy)
    val web = dialog.findViewById<WebView>(R.id.privacy_policy_web)
    web.webViewClient = PrivacyPolicyWebViewClient
    web.loadUrl("https://pos-vendor.example/terms.php")
    dialog.findViewById<View>(R.id.action_close).setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

fun TextView.underlineAsLink() {
    // ORing keeps the existing paint flags and only adds underlining.
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}
