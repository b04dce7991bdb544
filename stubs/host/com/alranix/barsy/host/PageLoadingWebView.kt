// Stand-in for the WebView's browser engine under Robolectric: a page load fetches the URL over
// HTTP and reports it to the WebViewClient (onPageStarted, onReceivedError on a failure,
// onPageFinished) the way the engine does; hosts other than this machine do not resolve. Nothing
// is rendered and no script runs; every script handed to evaluateJavascript or loaded as a
// javascript: URL is kept in `scripts`. robolectric.properties names it.
package com.alranix.barsy.host

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {
    val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Loads whose callbacks have not been posted yet. */
    val loading = AtomicInteger()

    @Implementation
    override fun loadUrl(url: String) {
        // A javascript: URL runs in the current page, as the engine does: no navigation.
        if (url.startsWith("javascript:")) {
            scripts.add(Uri.decode(url.removePrefix("javascript:")))
            return
        }
        super.loadUrl(url)
        load(url)
    }

    @Implementation
    override fun reload() {
        super.reload()
        lastLoadedUrl?.let { load(it) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    private fun load(url: String) {
        val main = Handler(Looper.getMainLooper())
        loading.incrementAndGet()
        thread {
            val error = if (url == "about:blank") null else fetch(url)
            main.post {
                val view = realView as WebView
                val client = webViewClient ?: return@post
                client.onPageStarted(view, url, null)
                if (error != null) client.onReceivedError(view, request(url), error(error))
                client.onPageFinished(view, url)
            }
            loading.decrementAndGet()
        }
    }

    /** Returns null when the page loads, else the error text. Only this machine is reached. */
    private fun fetch(url: String): String? = if (Uri.parse(url).host.let {
            it != "localhost" && it?.startsWith("127.") != true }) "net::ERR_NAME_NOT_RESOLVED" else try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        // An HTTP error status still shows a page, as in the browser engine; only a failed
        // connection is a load error.
        connection.responseCode
        connection.disconnect()
        null
    } catch (e: Exception) {
        "net::ERR_CONNECTION_FAILED (${e.message})"
    }

    private fun error(text: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = text
    }
}

/** A main-frame request for [url] as the WebView hands it to a WebViewClient. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
