/*
 * Turns each barcode broadcast into a 'barsy-barcode' CustomEvent in the page, carrying the
 * escaped type and data as detail.
 */
package com.alranix.barsy.pos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.WebView

class BarcodeReceiver: BroadcastReceiver() {
    /**
     * Must be assigned before the first broadcast arrives, or onReceive throws.
     */
    internal lateinit var mWebView: WebView

    override fun onReceive(context: Context, intent: Intent) {
        var url = "javascript:"
        // A missing extra is sent as the text "null" because jsEscape calls toString on it.
        url += "window.dispatchEvent(new CustomEvent('barsy-barcode', {detail: {type:'" + jsEscape(intent.getStringExtra("EXTRA_BARCODE_DECODING_SYMBOLE")) + "'," +
                "barcode:'" + jsEscape(intent.getStringExtra("EXTRA_BARCODE_DECODING_DATA")) + "'}}))"

        mWebView.loadUrl(url)
    }

    // Escapes a value for a single-quoted JavaScript string inside a javascript: URL
    private fun jsEscape(s: String?): String =
        s.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("%", "\\x25")
}
