package com.alranix.barsy.pos

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Loads links to the policy host inside the policy WebView and blocks
 * navigation to any other host.
 */
internal object PrivacyPolicyWebViewClient : WebViewClient() {
    /**
     * Parsed once from the same URL the policy dialog loads, so the two must change together.
     */
    private val host = Uri.parse("https://pos-vendor.example/terms.php").host
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Both branches return true, so the WebView never navigates on its own. Only same-host
        // links are loaded, by an explicit call.
        return if (request.url.host == host) {
            view.loadUrl(request.url.toString())
            true
        } else {
            true
        }
    }
}
