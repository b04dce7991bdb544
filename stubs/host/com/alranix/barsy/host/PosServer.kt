// Stand-in for the POS web server on 127.0.0.1 (mockwebserver3): GET of a page answers a small
// HTML page (the home page), and /barsywsproxy/common_proxy upgrades to the WebSocket that
// ForegroundService keeps. It logs and keeps every frame the app sends, and sends the app what the
// server does: {"sendMessage":{...}} notices, "_usk" requests and StopWS; it can also drop the
// connection as a network would.
package com.alranix.barsy.host

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket

class PosServer(port: Int = 0) : AutoCloseable {
    /** Frames the app sent over the socket, in arrival order. */
    val received = LinkedBlockingQueue<String>()

    /** The URL of each socket the app opened (its idents are in the query). */
    val sockets = LinkedBlockingQueue<HttpUrl>()

    /** Close codes of sockets the app closed. */
    val closed = LinkedBlockingQueue<Int>()

    @Volatile
    private var socket: WebSocket? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            log("socket open ${response.request.url}")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            log("received $text")
            received.add(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            log("socket closed $code")
            closed.add(code)
            if (socket == webSocket) socket = null
            webSocket.close(code, null)
        }
    }

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.url.encodedPath == PROXY_PATH) {
                    sockets.add(request.url)
                    MockResponse.Builder().webSocketUpgrade(listener).build()
                } else {
                    MockResponse.Builder().setHeader("Content-Type", "text/html; charset=utf-8")
                        .body("<html><body>Barsy POS</body></html>").build()
                }
        }
        start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** The home page: http://127.0.0.1:PORT/ */
    val url: String get() = "http://127.0.0.1:${server.port}/"

    /** Sends [text] to the app over the open socket (waits a bounded time for one). */
    fun send(text: String) {
        val end = System.currentTimeMillis() + 5_000
        while (socket == null && System.currentTimeMillis() < end) Thread.sleep(10)
        log("send $text")
        check(socket?.send(text) == true) { "no open socket" }
    }

    fun sendMessage(message: String, title: String? = null) = send(
        """{"sendMessage":{"message":${quote(message)}${title?.let { ""","title":${quote(it)}""" } ?: ""}}}""")

    /** A request the app answers with {"_usk":usk,"_data":"1"|"null"}. */
    fun request(usk: String, data: String) = send("""{"_usk":${quote(usk)},"_data":$data}""")

    /** Drops the open connection as a network would: no close handshake, the TCP socket is cut. */
    fun drop() {
        log("drop")
        (socket as? RealWebSocket)?.failWebSocket(IOException("dropped"), null)
        socket = null
    }

    fun stopWS() = send("""{"StopWS":true}""")

    /** The next frame from the app, or null after [seconds]. */
    fun next(seconds: Long = 5): String? = received.poll(seconds, TimeUnit.SECONDS)

    override fun close() = server.close()

    private fun quote(s: String) = com.google.gson.Gson().toJson(s)

    private fun log(line: String) = println("PosServer: $line")

    companion object {
        const val PROXY_PATH = "/barsywsproxy/common_proxy"
    }
}
