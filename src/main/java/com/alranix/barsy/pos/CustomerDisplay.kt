/*
 * Shows a web page on a secondary display as a Presentation. onCreate inflates the layout and sets
 * up the WebView, so it must run before loadHomePage. loadHomePage shows a page only for an
 * address passing both URL checks, and otherwise blanks the view. destroy releases the WebView and
 * dismisses the presentation.
 */
package com.alranix.barsy.pos

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.Display
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import java.net.MalformedURLException
import java.net.URL

class CustomerDisplay(outerContext: Context, display: Display) : Presentation(outerContext, display) {

    internal lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.customer_display)
        mWebView = findViewById(R.id.webview)
        // Starts hidden, so nothing shows until loadHomePage accepts an address.
        mWebView.visibility = View.INVISIBLE
        mWebView.isHapticFeedbackEnabled = false
        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.mediaPlaybackRequiresUserGesture = false
    }

    fun loadHomePage(url: String?) {
        if (url != null && isValidUrl(url)) {
            mWebView.loadUrl(url)
            mWebView.visibility = View.VISIBLE
        } else {
            mWebView.visibility = View.INVISIBLE
            // The empty document replaces any earlier page, so old content is gone if the view is
            // shown again.
            mWebView.loadData("<html></html>", "text/html", "utf-8")
        }
    }

    fun destroy() {
        // The guard avoids a throw when onCreate never ran, so the WebView was never assigned.
        if (::mWebView.isInitialized) mWebView.destroy()
        dismiss()
    }

    private fun isValidUrl(urlString: String): Boolean {
        try {
            URL(urlString)
        } catch (ignored: MalformedURLException) {
        }
        // Both checks must pass: "example.com" matches WEB_URL but fails isValidUrl for lacking a
        // scheme.
        return URLUtil.isValidUrl(urlString) && Patterns.WEB_URL.matcher(urlString).matches()
    }

    companion object {
        private val TAG = CustomerDisplay::class.java.name
    }
}
