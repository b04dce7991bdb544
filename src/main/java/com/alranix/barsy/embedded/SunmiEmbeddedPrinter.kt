/*
 * Drives a SUNMI built-in printer through the vendor printer service. initialize binds to the
 * service once. The connection callback keeps the service in the companion only if it reports a
 * printer. probe then creates a single driver keyed by the sequence number given to initialize.
 * open resets the printer and selects a monospace font at size 28, and writeSync prints each
 * buffer as UTF-8 text. Every call goes through the shared svc, so calls do nothing once the
 * service disconnects.
 */
package com.alranix.barsy.embedded

import android.annotation.SuppressLint
import android.content.Context
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

@SuppressLint("StaticFieldLeak")
class SunmiEmbeddedPrinter private constructor (override val device: BarsyManagedDevice)
    : BarsyManagedDeviceDriver, EmbeddedDeviceDriver {
    /**
     * The handler and params are ignored, and null callbacks mean no completion is reported back.
     */
    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        svc?.printerInit(null)
        svc?.setFontName("Monospace", null)
        svc?.setFontSize(28f, null)
    }

    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        // The buffer length is returned even when svc is null and nothing was printed.
        svc?.printText(buffer.toString(Charsets.UTF_8), null)
        return buffer.size
    }

    override fun close() {
    }

    override val deviceSerialNumber: String?
        get() = SunmiEmbeddedPrinter.svc?.printerSerialNo

    companion object {
        private val TAG = "SunmiEmbeddedPrinter"
        /**
         * Non-null after the first initialize, so later calls return early and the first seq stays
         * the device id.
         */
        private var startSeq: Int? = null
        var svc: SunmiPrinterService? = null
        var driver: SunmiEmbeddedPrinter? = null

        fun initialize(seq: Int, ctx: Context) {
            if (this.startSeq != null)
                return
            this.startSeq = seq
            val svcMan = InnerPrinterManager.getInstance()
            svcMan.bindService(ctx, object : InnerPrinterCallback() {
                override fun onConnected(service: SunmiPrinterService) {
                    // A service without a printer is stored as null, so probe will not register a
                    // driver.
                    svc = if (svcMan.hasPrinter(service)) service else null
                }
                override fun onDisconnected() {
                    svc = null
                }
            })
        }

        fun probe(registry: MutableMap<String, EmbeddedDeviceDriver>) {
            // Does nothing until binding has connected with a printer. Called too early, it can
            // simply be retried, and it registers at most one driver.
            if (SunmiEmbeddedPrinter.driver == null && SunmiEmbeddedPrinter.startSeq != null && SunmiEmbeddedPrinter.svc != null) {
                val device = BarsyManagedDevice.fromEmbeddedDevice(
                    id = SunmiEmbeddedPrinter.startSeq.toString(),
                    mName = "SUNMI",
                    pName = SunmiEmbeddedPrinter.svc!!.getPrinterModal().trim(),
                    pSerial = SunmiEmbeddedPrinter.svc!!.printerSerialNo
                )
                SunmiEmbeddedPrinter.driver = SunmiEmbeddedPrinter(device)
                registry[device.id] = driver!!
            }
        }
    }

}
