// The start under Robolectric, the Android host here: the real App (through StandInApp) and
// MainActivity come up; it prints the screen that shows and the URL the WebView loads, then sends
// each line of a call file (one call JSON per line, as bridge.js sends them) through nativeCall and
// prints the answer and the scripts the bridge evaluated after it; a SoftPOS payment app (installed
// here) that a call started answers before the scripts are printed. README gives the command.
package com.alranix.barsy.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        PaymentApps.install(RuntimeEnvironment.getApplication())
        val host = PosHost(System.getProperty("start.home")?.takeIf { it.isNotEmpty() })
        println("screen: ${host.screen()}")
        println("url: ${host.webView.url}")
        val calls = System.getProperty("start.calls")?.takeIf { it.isNotEmpty() } ?: return
        File(calls).readLines().filter { it.isNotBlank() }.forEach { line ->
            val seen = host.scripts.size
            println("call: $line")
            println("answer: ${host.call(line)}")
            // A payment app the call started answers, as the phone's would.
            PaymentApps.answer(host.activity)
            PaymentApps.answerLink(host.activity)?.let { host.controller.newIntent(it) }
            host.idle()
            host.scripts.drop(seen).forEach { println("script: $it") }
        }
        println("screen: ${host.screen()}")
    }
}
