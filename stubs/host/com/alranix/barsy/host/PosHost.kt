// The host side of a run under Robolectric, shared by the launcher (Start) and the tests: starts
// the real MainActivity, plays the page's part of the bridge (bridge.js's nativeCall with a call
// JSON, finishPromise) and reads what the app shows and evaluates in the page.
package com.alranix.barsy.host

import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.preference.PreferenceManager
import com.alranix.barsy.bridge.WebViewNativeBridge
import com.alranix.barsy.embedded.SunmiEmbeddedPrinter
import com.alranix.barsy.pos.CryptoApi
import com.alranix.barsy.pos.MainActivity
import com.alranix.barsy.pos.R
import com.alranix.barsy.softpos.SoftPos
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class PosHost(homePage: String? = null) {
    init {
        // Each run is a new app process: the process-wide state of an earlier run is gone.
        CryptoApi::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (SoftPos::class.java.getDeclaredField("activeProviders").apply { isAccessible = true }
            .get(SoftPos) as MutableMap<*, *>).clear()
        SunmiEmbeddedPrinter.driver = null
        if (homePage != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("home_page", homePage).commit()
        }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webview)
    val page: PageLoadingWebView get() = Shadow.extract(webView)
    val bridge: WebViewNativeBridge get() = page.getJavascriptInterface("WebViewNativeBridge") as WebViewNativeBridge

    /** Every script the app handed to the page so far. */
    val scripts: List<String> get() = synchronized(page.scripts) { page.scripts.toList() }

    init {
        idle()
    }

    /** Lets page loads and posted work finish. */
    fun idle() {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        do {
            main.idle()
            (RuntimeEnvironment.getApplication() as? StandInApp)?.deliverServiceStarts()
            if (page.loading.get() == 0) break
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        main.idle()
    }

    /** Which of the four screens shows: "page", "progress", "provision" or "no_connection". */
    fun screen(): String = listOf(R.id.webview to "page", R.id.progress to "progress",
        R.id.provision to "provision", R.id.no_connection to "no_connection")
        .filter { activity.findViewById<View>(it.first).visibility == View.VISIBLE }
        .joinToString(",") { it.second }

    /** Sends a call JSON as bridge.js does and returns the answer. */
    fun call(json: String): JsonObject = JsonParser.parseString(bridge.nativeCall(json)).asJsonObject
        .also { idle() }

    fun call(interfaceName: String, functionName: String, vararg arguments: Any?): JsonObject =
        call(gson.toJson(mapOf("interfaceName" to interfaceName, "functionName" to functionName,
            "arguments" to arguments.toList())))

    companion object {
        private val gson = Gson()
    }
}
