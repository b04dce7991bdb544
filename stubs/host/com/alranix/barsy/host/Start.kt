// The start under Robolectric, the Android host here: the real App (through StandInApp) and
// MainActivity come up; it prints the screen that shows and the URL the WebView loads, then sends
// each line of a call file (one call JSON per line, as bridge.js sends them) through nativeCall and
// prints the answer and the scripts the bridge evaluated after it; a payment app (the myPOS
// terminal's, or a SoftPOS one installed here) that a call started answers before the scripts are
// printed. With start.server=true the POS server stand-in (PosServer) serves the home page and the
// socket; a call-file line "server <frame>" then sends that frame to the app over the socket,
// "server drop" drops the connection and prints the socket URL the app reconnects to, and what the
// app sends on the socket and the notifications it shows are printed too. README gives the command.
package com.alranix.barsy.host

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.mypos.smartsdk.MyPOSIntents
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        PaymentApps.install(RuntimeEnvironment.getApplication())
        println("tremol endpoint: ${TremolService.install()}")
        val server = if (System.getProperty("start.server") == "true") PosServer() else null
        val host = PosHost(server?.url ?: System.getProperty("start.home")?.takeIf { it.isNotEmpty() })
        // The person at the phone allows what the app asks for at its start.
        shadowOf(host.activity).lastRequestedPermission?.let {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*it.requestedPermissions)
        }
        println("screen: ${host.screen()}")
        println("url: ${host.webView.url}")
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val shown = notifications.allNotifications.toMutableSet()
        val calls = System.getProperty("start.calls")?.takeIf { it.isNotEmpty() }
        calls?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }.forEach { line ->
            val seen = host.scripts.size
            println("call: $line")
            if (server != null && line == "server drop") {
                // The connection drops as a network would; the service reconnects after its delay.
                server.sockets.clear()
                server.drop()
                Thread.sleep(300)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                println("socket url: ${server.sockets.poll(5, TimeUnit.SECONDS)}")
            } else if (server != null && line.startsWith("server ")) {
                server.send(line.removePrefix("server "))
                Thread.sleep(300)
                host.idle()
            } else {
                println("answer: ${host.call(line)}")
                // A payment app the call started answers, as the phone's would: the myPOS
                // terminal's own or a SoftPOS one.
                if (shadowOf(host.activity).peekNextStartedActivityForResult()?.intent?.action == MyPOSIntents.ACTION_PAYMENT) {
                    MyPosPaymentApp.answer(host.activity)
                } else {
                    PaymentApps.answer(host.activity)
                }
                PaymentApps.answerLink(host.activity)?.let { host.controller.newIntent(it) }
                host.idle()
            }
            // What answers from background threads (device replies, promise settlements) comes soon after.
            repeat(10) { Thread.sleep(50); host.idle() }
            host.scripts.drop(seen).forEach { println("script: $it") }
            while (server != null) println("socket: ${server.received.poll(300, TimeUnit.MILLISECONDS) ?: break}")
            notifications.allNotifications.filter { shown.add(it) }.forEach {
                println("notification: ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}")
            }
        }
        println("screen: ${host.screen()}")
        server?.close()
    }
}
