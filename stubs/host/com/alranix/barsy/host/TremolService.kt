// Stand-in for Tremol's fiscal service app (com.tremol.corefp): an HTTP server on 127.0.0.1 that
// takes <Command Name="..."/> XML by POST and answers <Res Code="0">...</Res>; ReadSerialAndFiscalNums
// carries the serial and fiscal memory numbers, unreadable XML gets a non-zero code. [failures]
// makes it answer the next requests with 503, as while it starts.
package com.alranix.barsy.host

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.xml.parsers.DocumentBuilderFactory

object TremolService {
    const val PACKAGE = "com.tremol.corefp"
    var serialNumber = "ZK000001"
    var fiscalMemoryNumber = "50000001"
    /** How many of the next requests are answered 503 Service Unavailable. */
    @Volatile var failures = 0
    private var server: HttpServer? = null

    /**
     * Installs the app and starts the server (once); returns the URL to pass as TremolSTS's
     * "endpoint" param.
     */
    fun install(): String {
        OtherApps.installPackage(PACKAGE)
        failures = 0
        val server = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                if (failures > 0) {
                    failures--
                    exchange.sendResponseHeaders(503, -1)
                    exchange.close()
                    return@createContext
                }
                val reply = answer(exchange.requestBody.readBytes()).toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "application/xml; charset=utf-8")
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }.also { server = it }
        return "http://127.0.0.1:${server.address.port}/"
    }

    private fun answer(body: ByteArray): String {
        val name = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body.inputStream())
                .documentElement.takeIf { it.tagName == "Command" }?.getAttribute("Name")
        } catch (e: Exception) {
            null
        } ?: return """<Res Code="1"/>"""
        return if (name == "ReadSerialAndFiscalNums")
            """<Res Code="0"><Res Name="SerialNumber" Value="$serialNumber"/><Res Name="FMNumber" Value="$fiscalMemoryNumber"/></Res>"""
        else """<Res Code="0"/>"""
    }
}
