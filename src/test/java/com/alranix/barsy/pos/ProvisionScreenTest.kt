/*
 * Starts PosHost with no home page so the provision screen shows, then presses its four actions as
 * a user would: the address dialog, QR scanning, the privacy-policy dialog and the language
 * toggle. QR scanning goes through a capture activity that needs the camera permission. Setting or
 * scanning an address shows progress at once and the loaded page once the looper is idled. The
 * entered address is stored in default shared preferences as home_page and last_entered_address.
 * Tests that need a reachable page make their own PosServer and close it through use.
 */
package com.alranix.barsy.pos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.alranix.barsy.host.PosHost
import com.alranix.barsy.host.PosServer
import com.alranix.barsy.host.request
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The provision screen: enter address, scan QR, privacy policy, language. */
@RunWith(RobolectricTestRunner::class)
class ProvisionScreenTest {
    @Test
    fun enterAddressSetsAndLoadsTheHomePage() = PosServer().use { server ->
        val host = PosHost()
        host.click(R.id.provision, R.id.action_enter_address)
        // Cancel closes the dialog without loading anything.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action_cancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        host.click(R.id.provision, R.id.action_enter_address)
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.input_address)
        val clear = dialog.findViewById<View>(R.id.action_clear_address)
        // With no earlier address, the input starts with the default_address string and the clear
        // button visible. Clearing empties the field and hides the button as INVISIBLE.
        assertEquals(host.activity.getString(R.string.default_address), input.text.toString())
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", input.text.toString())
        assertEquals(View.INVISIBLE, clear.visibility)
        input.setText(server.url)
        // Set dismisses the dialog and shows progress at once; the page appears only after idle.
        dialog.findViewById<View>(R.id.action_set).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("progress", host.screen())
        host.idle()
        assertEquals("page", host.screen())
        assertEquals(server.url, host.webView.url)
        val prefs = PreferenceManager.getDefaultSharedPreferences(host.activity)
        // Both keys hold the address that was entered.
        assertEquals(server.url, prefs.getString("home_page", null))
        assertEquals(server.url, prefs.getString("last_entered_address", null))
    }

    @Test
    fun scanQrNeedsTheCameraAndLoadsOnlyAnAddress() = PosServer().use { server ->
        val host = PosHost()
        val activity = shadowOf(host.activity)
        // Without the CAMERA permission, the click only shows a toast and starts no scanner.
        host.click(R.id.provision, R.id.action_scan_qr_code)
        assertEquals(host.activity.getString(R.string.no_permission_camera), ShadowToast.getTextOfLatestToast())

        shadowOf(host.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Each scan takes the intent the click started for a result and checks it targets
        // CaptureActivity limited to QR_CODE. It then returns RESULT_OK with SCAN_RESULT set to
        // contents.
        fun scan(contents: String) {
            host.click(R.id.provision, R.id.action_scan_qr_code)
            val scanner = activity.nextStartedActivityForResult.intent
            assertEquals(CaptureActivity::class.java.name, scanner.component?.className)
            assertEquals("QR_CODE", scanner.getStringExtra("SCAN_FORMATS"))
            activity.receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
            host.idle()
        }
        // A Wi-Fi payload is not an address: it shows invalid_barcode and stays on provision.
        scan("WIFI:S:shop;;")
        assertEquals(host.activity.getString(R.string.invalid_barcode), ShadowToast.getTextOfLatestToast())
        assertEquals("provision", host.screen())
        scan(server.url)
        assertEquals("page", host.screen())
        assertEquals(server.url, host.webView.url)
    }

    @Test
    fun privacyPolicyStaysOnThePolicyHost() {
        val host = PosHost()
        host.click(R.id.provision, R.id.action_privacy_policy)
        val dialog = ShadowDialog.getLatestDialog()
        val web = dialog.findViewById<WebView>(R.id.privacy_policy_web)
        val policy = "https://pos-vendor.example/terms.php"
        assertEquals(policy, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // The client takes both links itself. One on another host is dropped, so the last loaded
        // URL stays the policy; one on the policy host is loaded into the dialog's WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://tracker.example/x")))
        assertEquals(policy, shadowOf(web).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://pos-vendor.example/cookies.php")))
        assertEquals("https://pos-vendor.example/cookies.php", shadowOf(web).lastLoadedUrl)
        dialog.findViewById<View>(R.id.action_close).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun languageToggleRecreatesTheScreenInEnglish() {
        val host = PosHost()
        val before = host.activity
        // The label shows the current language, BG, and the texts start in Bulgarian.
        assertEquals("BG", host.text(R.id.provision, R.id.action_language).text)
        assertEquals("Въведи адрес", host.text(R.id.provision, R.id.action_enter_address).text)
        // The toggle stores en under ui_language and recreates the activity. host.activity is then
        // a new instance with English texts, still on provision.
        host.click(R.id.provision, R.id.action_language)
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(before).getString("ui_language", null))
        assertNotSame(before, host.activity)
        assertEquals("EN", host.text(R.id.provision, R.id.action_language).text)
        assertEquals("Enter address", host.text(R.id.provision, R.id.action_enter_address).text)
        assertEquals("provision", host.screen())
    }
}
