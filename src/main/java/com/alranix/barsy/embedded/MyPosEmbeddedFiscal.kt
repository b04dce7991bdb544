/*
 * Binds a fiscal service once and exposes it as an embedded device driver, which probe adds to a
 * registry only if binding succeeded. Writes are sent as UTF-8 text on a single-thread coroutine
 * scope, so commands run one at a time in order. Each reply is framed in STX/ETX bytes and passed
 * to the handler set by open. close clears that handler, which rejects later writes and drops
 * replies still in flight.
 */
package com.alranix.barsy.embedded

import android.content.Context
import android.util.Log
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver
import com.obmelio.fiscalservicesdk.FiscalService
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.concurrent.Executors

@Suppress("unused")
class MyPosEmbeddedFiscal private constructor(private val fiscalService: FiscalService, override val device: BarsyManagedDevice) : BarsyManagedDeviceDriver, EmbeddedDeviceDriver {
    companion object {
        fun initialize(ctx: Context) {
            val service = FiscalService.getInstance()

            // If binding or driver creation throws, the error is swallowed and driver is not set.
            try {
                service.bind(ctx, null)
                driver = MyPosEmbeddedFiscal(service, BarsyManagedDevice.fromEmbeddedDevice("mypos/fiscal", "MyPOS", "Embedded Fiscal Printer", ""))
            }
            catch (ex: Throwable) { }
        }

        private var driver: MyPosEmbeddedFiscal? = null

        fun probe(registry: MutableMap<String, EmbeddedDeviceDriver>) {
            driver?.let { registry[it.device.id] = it }
        }

        private val json = Json { ignoreUnknownKeys = true }

        @Serializable
        data class FiscalResult<T>(
            val id: Int,
            val jsonrpc: String,
            val result: T
        )

        @Serializable
        data class ReadFiscalNumbersResult(val deviceNumber: String)
    }

    /**
     * Blocks the caller on a ReadFiscalNumbers request with a fixed 5000 ms limit and returns
     * result.deviceNumber; an undecodable reply throws.
     */
    override val deviceSerialNumber: String
        get() = json.decodeFromString<FiscalResult<ReadFiscalNumbersResult>>(
            fiscalService.exchangeCommand("{\"id\": 24,\"jsonrpc\": \"2.0\", \"method\": \"ReadFiscalNumbers\"}", 5000L)).run { result.deviceNumber }

    @Volatile private var handler: BarsyManagedDeviceHandler? = null
    // A command that throws (a timeout, a lost binding) is logged and fails alone; the supervisor
    // job keeps the later commands running.
    private val executor = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher() +
        CoroutineExceptionHandler { _, e -> Log.e("MyPosEmbeddedFiscal", "Fiscal command failed", e) })
    private var timeout: Long = 5000

    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        this.handler = handler
        // A missing or unparseable value, such as "abc", falls back to 5000.
        timeout = params["timeout"]?.toLongOrNull() ?: 5000
    }

    override fun close() {
        handler = null
    }

    /**
     * Returns 0 when no handler is set. Otherwise it returns the full buffer size before the
     * command runs, and the command uses the timeout from open rather than timeoutMillis.
     */
    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        if (handler == null)
            return 0

        executor.launch {
            val result = fiscalService.exchangeCommand(buffer.toString(Charsets.UTF_8), this@MyPosEmbeddedFiscal.timeout)
            // Response is framed with STX (0x02) and ETX (0x03)
            handler?.dataReceived(device.id, byteArrayOf(0x2) + result.toByteArray(Charsets.UTF_8) + byteArrayOf(0x3))
        }
        return buffer.size
    }
}
