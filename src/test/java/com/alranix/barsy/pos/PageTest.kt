/*
 * Drives the loaded POS page through PosHost against a PosServer. It checks several behaviours: a
 * five-second hold opens an info dialog whose Reload returns to the page, and the back key goes
 * back in web history or else moves the task back. The customer display on a presentation display
 * follows host bridge calls and the activity lifecycle, and scanner broadcasts become a page
 * event. The WebView clients handle links, new windows and camera permission, and the kiosk-mode
 * preference is cleared at start. Each test builds its own PosHost, and close shuts the server
 * after each test.
 */
package com.alranix.barsy.pos

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.alranix.barsy.host.PosHost
import com.alranix.barsy.host.PosServer
import com.alranix.barsy.host.request
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowWebView

/** The ready page: POS info, back key, customer display, scanner, links and camera, kiosk mode. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server, which close
     * shuts afterwards.
     */
    private val server = PosServer()

    @After
    fun close() = server.close()

    @Test
    fun holdingThePageFiveSecondsOpensPosInfo() {
        val host = PosHost(server.url)
        // Time moves only when the paused main looper is advanced by hand, so the hold timer fires
        // only when idleFor reaches it.
        val main = shadowOf(Looper.getMainLooper())
        host.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // At 4999 ms there is no dialog yet; one more millisecond makes 5000 and the dialog
        // appears. This pins the threshold at exactly five seconds after the ACTION_DOWN, with no
        // ACTION_UP sent.
        main.idleFor(Duration.ofMillis(4_999))
        assertNull(ShadowDialog.getLatestDialog())
        main.idleFor(Duration.ofMillis(1))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val rows = dialog.findViewById<ViewGroup>(R.id.info_rows)
        // There are two info rows, and the first row's value is the home page address the host was
        // started with.
        assertEquals(2, rows.childCount)
        assertEquals(server.url, rows.getChildAt(0).findViewById<TextView>(R.id.info_value).text)
        dialog.findViewById<View>(R.id.action_reload).performClick()
        // Reload switches to the progress screen at once; the page returns only after the queued
        // work runs, and by then the dialog is dismissed.
        assertEquals("progress", host.screen())
        host.idle()
        assertEquals("page", host.screen())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backGoesBackInThePageElseMovesTheTaskBack() {
        val host = PosHost(server.url)
        // Dispatches both halves of a back press, as the system would.
        fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
            .forEach { host.activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // Two history entries let the page go back once. The second press finds nothing left to go
        // back to, so the task is moved to the back instead.
        host.page.pushEntryToHistory(server.url)
        host.page.pushEntryToHistory(server.url + "next")
        back()
        assertEquals(1, host.page.goBackInvocations)
        assertFalse(shadowOf(host.activity).isTaskMovedToBack)
        back()
        assertTrue(shadowOf(host.activity).isTaskMovedToBack)
    }

    @Test
    fun customerDisplayFollowsTheHostCalls() {
        // The external display must carry FLAG_PRESENTATION before PosHost starts, so the activity
        // finds it and creates customerDisplay at start.
        val id = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(DisplayManager::class.java).getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        val host = PosHost(server.url)
        val display = host.activity.customerDisplay!!
        assertTrue(display.isShowing)
        // A URL makes the display's WebView visible and loads the URL; null hides it as INVISIBLE,
        // not GONE.
        host.call("host", "setCustomerDisplayUrl", server.url + "display")
        assertEquals(View.VISIBLE, display.mWebView.visibility)
        assertEquals(server.url + "display", shadowOf(display.mWebView).lastLoadedUrl)
        host.call("host", "setCustomerDisplayUrl", null)
        assertEquals(View.INVISIBLE, display.mWebView.visibility)

        // Enabled false dismisses the presentation, and true shows it again.
        host.call("host", "setCustomerDisplayEnabled", false)
        assertFalse(display.isShowing)
        host.call("host", "setCustomerDisplayEnabled", true)
        assertTrue(display.isShowing)
        // With auto-hide left as it starts, a pause hides the display; once auto-hide is turned
        // off, a pause leaves it showing.
        host.controller.pause()
        assertFalse(display.isShowing)
        host.controller.resume()
        host.call("host", "setCustomerDisplayAutoHide", false)
        host.controller.pause()
        assertTrue(display.isShowing)
    }

    @Test
    fun scannerBroadcastBecomesTheBarsyBarcodeEvent() {
        val host = PosHost(server.url)
        // The scanner service is another app: the receiver must be exported to hear it.
        val scanner = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .single { it.intentFilter.hasAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST") }
        // Only the RECEIVER_EXPORTED bit is compared, so other flags on the registration do not
        // affect the check.
        assertEquals(Context.RECEIVER_EXPORTED, scanner.flags and Context.RECEIVER_EXPORTED)
        // The data holds a quote and a percent sign to show the escaping: in the dispatched script
        // the quote becomes \' and % becomes \x25.
        host.activity.sendBroadcast(Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
            .putExtra("EXTRA_BARCODE_DECODING_SYMBOLE", "QR")
            .putExtra("EXTRA_BARCODE_DECODING_DATA", "it's 100%"))
        host.idle()
        assertEquals("window.dispatchEvent(new CustomEvent('barsy-barcode', {detail: {type:'QR',barcode:'it\\'s 100\\x25'}}))",
            host.scripts.last())
        // The barcode event leaves the page screen in place.
        assertEquals("page", host.screen())
    }

    @Test
    fun telDialsBlankTargetsOpenOutsideAndTheCameraIsGrantedForVideo() {
        val host = PosHost(server.url)
        val activity = shadowOf(host.activity)
        // The client methods are called directly rather than through real navigation in the shadow
        // WebView.
        val client = host.page.webViewClient
        // true means the app handled tel: itself by starting ACTION_DIAL with the same URI. An
        // address on the server returns false, so the WebView loads it.
        assertTrue(client.shouldOverrideUrlLoading(host.webView, request("tel:+359888123456")))
        activity.nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:+359888123456", it.dataString)
        }
        assertFalse(client.shouldOverrideUrlLoading(host.webView, request(server.url + "next")))

        // onCreateWindow takes the link from the hit test result and opens it outside with
        // ACTION_VIEW. It returns false, so no new window is made.
        host.page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, server.url + "help"))
        assertFalse(host.page.webChromeClient.onCreateWindow(host.webView, false, true, Message()))
        activity.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(server.url + "help", it.dataString)
        }

        // Audio and video capture are both requested, but only video capture is granted.
        var granted: Array<String>? = null
        host.page.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(server.url)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    @Test
    fun kioskModeIsRefusedAfterTheStartClearsDeviceManagement() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit rather than apply, so the value is written before PosHost starts the activity.
        prefs.edit().putBoolean("kiosk_mode_enabled", true).commit()
        val host = PosHost(server.url)
        // Starting the activity has reset the stored flag to false.
        assertFalse(prefs.getBoolean("kiosk_mode_enabled", true))

        // The bridge call returns a void result, yet the preference stays false and lock task mode
        // is not entered.
        assertTrue(host.call("host", "setKioskMode", true)["isVoid"].asBoolean)
        assertFalse(prefs.getBoolean("kiosk_mode_enabled", true))
        assertFalse(shadowOf(host.activity).isLockTask)
    }
}
