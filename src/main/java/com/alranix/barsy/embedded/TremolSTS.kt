/*
 * Hands raw XML commands to a local Tremol fiscal-printer service over HTTP, but only when that
 * Android package is installed. probe checks for the package and registers one driver. open sets
 * the endpoint and the handler. writeSync queues the buffer as a POST on a single-thread scope and
 * returns at once; the reply goes to the handler wrapped in bytes 2 and 3. close clears the
 * handler, so later writes return 0 and replies still in flight are dropped.
 */
package com.alranix.barsy.embedded

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Document

/**
 * The constructor is private, so only probe creates instances.
 */
class TremolSTS private constructor(override val device: BarsyManagedDevice): BarsyManagedDeviceDriver, EmbeddedDeviceDriver {
    companion object {
        private val TAG = "TremolSTS"
        private const val DEFAULT_ENDPOINT = "http://localhost:4444";

        private fun postXmlData(
            client: OkHttpClient,
            endpoint: String,
            xmlData: ByteArray): ByteArray {

            val xmlMediaType = "application/xml; charset=utf-8".toMediaType()
            val body = xmlData.toRequestBody(xmlMediaType)

            val request = Request.Builder()
                .url(endpoint)
                .post(body)
                .header("Content-Type", body.contentType().toString())
                .header("Content-Length", body.contentLength().toString())
                .header("Accept", "application/xml")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx status throws; inside writeSync this reaches the scope's
                    // CoroutineExceptionHandler and is logged.
                    throw IllegalStateException("HTTP ${response.code}: ${response.message}")
                }
                // use closes the response once the whole body has been read into memory.
                return response.body.bytes()
            }
        }

        /**
         * Parses the reply into a DOM; a malformed reply throws from parse.
         */
        private fun postXml(client: OkHttpClient, endpoint: String, xml: String): Document {
            val data = postXmlData(client, endpoint, xml.toByteArray(Charsets.UTF_8))
            return DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .parse(data.inputStream())
        }

        fun select(doc: Document, expr: String): String {
            return XPathFactory.newInstance().newXPath().evaluate(expr, doc)
        }

        fun getDeviceSerialNumber(client: OkHttpClient, endpoint: String): String {
            val response = postXml(client, endpoint, """<Command Name="ReadSerialAndFiscalNums"/>""")
            // A nonzero code is only logged; the serial number is still read from the same reply.
            val rc =  select(response, "//Res/@Code")
            if(rc != "0") {
                Log.e(TAG, "'ReadSerialAndFiscalNums' failed. Response code=$rc")
            }
            // Looks for the nested Res element whose Name is SerialNumber and returns its Value.
            return select(response, """//Res/Res[@Name="SerialNumber"]/@Value""")
        }

        fun probe(ctx: Context, registry: MutableMap<String, EmbeddedDeviceDriver>) {
            try {
                // Throws NameNotFoundException when the package is absent; the catch below ignores
                // it, so no driver is registered.
                val service = ctx.packageManager.getPackageInfo("com.tremol.corefp", 0)
                Log.i(TAG, "Found TremolSTS service: ${service.versionName}")

                val device = BarsyManagedDevice.fromEmbeddedDevice(
                    id = "tremol/sts",
                    mName = "Tremol",
                    pName = "Embedded Fiscal Printer",
                    pSerial = "", // Settle with empty label
                )

                val driver = TremolSTS(device)
                // The registry is keyed by the id "tremol/sts", so a second probe replaces the
                // earlier entry.
                registry[driver.device.id] = driver
            } catch(e: PackageManager.NameNotFoundException) {
                // No service
            } catch (t: Throwable) {
                // Any other failure is logged and nothing is registered.
                Log.e(TAG, "Driver initialization failed", t)
            }
        }
    }

    private val client = OkHttpClient()
    /**
     * A single thread runs each write's POST one at a time, in call order. A POST that fails is
     * logged and fails alone; the supervisor job keeps the later writes running.
     */
    private val executor = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher() +
        CoroutineExceptionHandler { _, e -> Log.e(TAG, "Write failed", e) })
    private var endpoint = DEFAULT_ENDPOINT

    /**
     * Volatile because the executor thread reads it after the POST while open and close write it
     * on other threads.
     */
    @Volatile private var handler: BarsyManagedDeviceHandler? = null

    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        // Each open resets the endpoint, falling back to the default when the "endpoint" param is
        // missing.
        endpoint = params["endpoint"] ?: DEFAULT_ENDPOINT
        this.handler = handler
    }

    override fun close() {
        handler = null
    }

    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        // Nothing is sent while the driver is not open.
        if(handler === null) return 0

        executor.launch {
            // The endpoint is read when the coroutine runs, so a later open can change where a
            // queued write goes.
            val response = postXmlData(client, endpoint, buffer)
            // The handler is read again after the POST; if close ran meanwhile, the reply is
            // dropped. For example, a reply of n bytes is delivered as n+2 bytes: 2, the reply,
            // then 3.
            handler?.dataReceived(device.id, byteArrayOf(2) + response + byteArrayOf(3))
        }


        // The full size is reported before the POST has even started.
        return buffer.size
    }

    override val deviceSerialNumber: String
        get() = TremolSTS.getDeviceSerialNumber(client, endpoint)
}
