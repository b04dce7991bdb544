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
import com.alranix.barsy.pos.ForegroundService
import com.alranix.barsy.pos.MainActivity
import com.alranix.barsy.pos.R
import com.alranix.barsy.softpos.SoftPos
import com.ralvelor.nfclib.NxpNfcLib
import com.google.gson.Gson
import com.google.gson.JsonArray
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
        ForegroundService::class.java.getDeclaredField("socketIdentData").apply { isAccessible = true }.set(null, null)
        NxpNfcLib::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        MainActivity.clearHistory = false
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

    /** Lets page loads (also those the finished ones start) and posted work finish; fails after 10 s. */
    fun idle() {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            main.idle()
            (RuntimeEnvironment.getApplication() as? StandInApp)?.deliverServiceStarts()
            if (page.loading.get() == 0 && main.isIdle) return
            check(System.currentTimeMillis() < end) { "page load did not finish" }
            Thread.sleep(10)
        }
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

    /** Waits (idling, at most 5 s) until [condition] holds, e.g. for work of background threads. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "no $what; last scripts: ${scripts.takeLast(5)}" }
            Thread.sleep(5)
        }
    }

    /** The arguments of each call of the page's bound function [binding] so far, as JSON arrays. */
    fun boundCalls(binding: Number): List<JsonArray> = "WebViewNativeBridge.executeBoundFunction($binding,".let { head ->
        scripts.filter { it.startsWith(head) }.map { JsonParser.parseString("[" + it.removePrefix(head).removeSuffix(")") + "]").asJsonArray }
    }

    companion object {
        private val gson = Gson()
    }
}
