/*
 * Starting PosHost with a home page makes the foreground service open a web socket to the server's
 * proxy path, and the test follows traffic both ways. Server messages become notifications, and
 * server requests are answered under their _usk key. Host bridge calls send JSON up the socket.
 * When the server stops the socket, the service stops itself and the socket ends with code 1000.
 */
package com.alranix.barsy.pos

import android.app.Notification
import android.app.NotificationManager
import com.alranix.barsy.host.PosHost
import com.alranix.barsy.host.PosServer
import com.alranix.barsy.host.StandInApp
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ForegroundService keeps the socket to the server behind /barsywsproxy/common_proxy. */
@RunWith(RobolectricTestRunner::class)
class ServerSocketTest {
    @Test
    fun serviceKeepsTheServerSocket() = PosServer().use { server ->
        val host = PosHost(server.url)
        // The first socket the server sees; its path and idents query parameters identify the
        // client that opened it.
        val socket = server.sockets.poll(5, TimeUnit.SECONDS)!!
        assertEquals(PosServer.PROXY_PATH, socket.encodedPath)
        assertEquals("BARSY_POS_WS", socket.queryParameter("idents[interface]"))
        assertNotNull(socket.queryParameter("idents[uid]"))
        // A new start of the screen starts the service again with the same home page: the open
        // socket is kept.
        host.controller.stop().start()
        host.idle()
        // No second socket arrives within a second of the restart.
        assertNull(server.sockets.poll(1, TimeUnit.SECONDS))

        val app = RuntimeEnvironment.getApplication() as StandInApp
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification arrives off the test thread, so await polls until one titled Kitchen
        // exists.
        server.sendMessage("Order 12 is ready", "Kitchen")
        host.await("notification") {
            notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Kitchen" }
        }
        // Each reply echoes the request key as _usk and gives _data as a string: "1" for
        // sendMessage and "null" for reboot.
        server.request("k1", """{"sendMessage":{"message":"Hi"}}""")
        assertEquals("""{"_usk":"k1","_data":"1"}""", server.next())
        server.request("k2", """{"reboot":true}""")
        assertEquals("""{"_usk":"k2","_data":"null"}""", server.next())

        host.call("host", "sendToSocket", mapOf("order" to 12))
        assertEquals("""{"order":12}""", server.next())
        // The ident map is sent wrapped in an ident_change object.
        host.call("host", "setSocketIdent", mapOf("shop" to "7", "event" to "login"))
        assertEquals("""{"ident_change":{"shop":"7","event":"login"}}""", server.next())

        server.stopWS()
        // The service closes the socket, then stops itself, on the main thread.
        host.await("service stop") { shadowOf(app.foregroundService.get()).isStoppedBySelf }
        // 1000 is the WebSocket normal-closure code.
        assertEquals(1000, server.closed.poll(5, TimeUnit.SECONDS))
    }
}
