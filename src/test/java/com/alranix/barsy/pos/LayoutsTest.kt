package com.alranix.barsy.pos

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutsTest {
    private fun inflate(layout: Int): View =
        LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null)

    private fun View.has(vararg ids: Int) = ids.forEach { assertNotNull(findViewById<View>(it)) }

    @Test
    fun layoutsHoldTheViewsTheCodeLooksUp() {
        val main = inflate(R.layout.activity_main)
        assertTrue(main.findViewById<View>(R.id.webview) is BarsyWebView)
        main.has(R.id.progress)
        main.findViewById<View>(R.id.provision).has(R.id.action_scan_qr_code, R.id.action_enter_address,
            R.id.action_privacy_policy, R.id.app_version, R.id.action_language)
        main.findViewById<View>(R.id.no_connection).has(R.id.action_reload, R.id.action_home, R.id.error_url,
            R.id.error_url_hint, R.id.error_details, R.id.action_language)
        inflate(R.layout.dialog_enter_address).has(R.id.input_address, R.id.action_clear_address,
            R.id.action_cancel, R.id.action_set)
        inflate(R.layout.dialog_pos_info).has(R.id.info_rows, R.id.action_reload, R.id.action_home,
            R.id.action_privacy_policy, R.id.action_close)
        inflate(R.layout.dialog_info_row).has(R.id.info_label, R.id.info_value)
        inflate(R.layout.dialog_privacy_policy).has(R.id.privacy_policy_web, R.id.action_close)
        inflate(R.layout.customer_display).has(R.id.webview)
    }
}
