/*
 * Covers what the activity shows on start: the provision screen without a home page, the bridged
 * page when the home page loads, and no_connection when loading fails or the certificate is
 * rejected. It also declares click and text, which the other tests in this package use to reach a
 * view by id inside a screen container. click idles the host afterwards, so the work the click
 * started has run before the next assertion.
 */
package com.alranix.barsy.pos

import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.alranix.barsy.bridge.WebViewNativeBridge
import com.alranix.barsy.host.PosHost
import com.alranix.barsy.host.PosServer
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Clicks the view [id] on the screen [parent] as a person would, then lets the app work. */
internal fun PosHost.click(parent: Int, id: Int) {
    activity.findViewById<View>(parent).findViewById<View>(id).performClick()
    idle()
}

/**
 * Finds the TextView [id] inside [parent] without clicking it.
 */
internal fun PosHost.text(parent: Int, id: Int) = activity.findViewById<View>(parent).findViewById<TextView>(id)

/** The start and the no-connection screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    // Binds an ephemeral loopback port and closes it at once. The port then has no listener until
    // a PosServer is started on it.
    private fun freePort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }


    @Test
    fun withoutHomePageTheProvisionScreenShows() {
        val host = PosHost()
        assertEquals("provision", host.screen())
        assertEquals("v1.61", host.text(R.id.provision, R.id.app_version).text)
    }

    @Test
    fun homePageLoadsAsTheBridgedPage() = PosServer().use { server ->
        val host = PosHost(server.url)
        assertEquals("page", host.screen())
        assertEquals(server.url, host.webView.url)
        // Exactly one injected script calls initWebViewNativeBridge, and it names the host,
        // devices and nxp objects. The Java object is registered under the same
        // WebViewNativeBridge name.
        val init = host.scripts.single { "initWebViewNativeBridge(WebViewNativeBridge," in it }
        listOf("\"host\":", "\"devices\":", "\"nxp\":").forEach { assertTrue(it, it in init) }
        assertTrue(host.page.getJavascriptInterface("WebViewNativeBridge") is WebViewNativeBridge)
    }

    @Test
    fun unreachableHomePageShowsNoConnectionWithReloadAndHome() {
        val port = freePort()
        val url = "http://127.0.0.1:$port/"
        val host = PosHost(url)
        assertEquals("no_connection", host.screen())
        val details = host.text(R.id.no_connection, R.id.error_details)
        // The details text is passed as the message, so a failing check shows what was actually
        // displayed.
        assertTrue(details.text.toString(), details.visibility == View.VISIBLE && "ERR_CONNECTION" in details.text)
        assertEquals(url, host.text(R.id.no_connection, R.id.error_url).text.toString())

        // Home clears home_page and returns to provision, but the dialog still offers the last
        // address.
        host.click(R.id.no_connection, R.id.action_home)
        assertEquals("provision", host.screen())
        val prefs = PreferenceManager.getDefaultSharedPreferences(host.activity)
        assertNull(prefs.getString("home_page", null))
        // The address dialog offers the remembered address; Set tries it again.
        host.click(R.id.provision, R.id.action_enter_address)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(url, dialog.findViewById<EditText>(R.id.input_address).text.toString())
        // Retrying the same unreachable address lands on no_connection again.
        dialog.findViewById<View>(R.id.action_set).performClick()
        host.idle()
        assertEquals("no_connection", host.screen())

        // With a server now listening on that port, Reload shows the page.
        PosServer(port).use {
            host.click(R.id.no_connection, R.id.action_reload)
            assertEquals("page", host.screen())
        }
    }

    @Test
    fun certificateErrorOnTheHomePageIsCancelledAndShowsNoConnection() = PosServer().use { server ->
        val host = PosHost(server.url)
        // The engine reports a certificate error while it loads the page again.
        val client = shadowOf(host.webView).webViewClient
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        client.onPageStarted(host.webView, server.url, null)
        client.onReceivedSslError(host.webView, handler,
            SslError(SslError.SSL_UNTRUSTED, SslCertificate("pos", "pos", "", ""), server.url))
        client.onPageFinished(host.webView, server.url)
        // The handler is cancelled rather than allowed to proceed, and the failed URL appears on
        // no_connection.
        assertTrue(cancelled)
        assertEquals("no_connection", host.screen())
        assertEquals(server.url, host.text(R.id.no_connection, R.id.error_url).text.toString())
    }
}
