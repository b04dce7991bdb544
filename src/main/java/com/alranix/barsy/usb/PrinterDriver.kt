/*
 * Drives a USB printer: output goes to a bulk OUT endpoint, and a bulk IN endpoint, when present,
 * delivers status data. The constructor finds both endpoints and prepares one reusable status
 * request. open() claims the interface, then keeps that request queued in a chain that reports
 * each payload to the handler and re-queues itself. The two companion probes pick the interface,
 * either for listed vendor-specific devices or for standard printer-class interfaces.
 */
package com.alranix.barsy.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Base64
import android.util.Log
import com.alranix.barsy.api.BarsyManagedDevice.Companion.barsyId
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import java.io.IOException
import java.util.LinkedHashMap

class PrinterDriver private constructor(
    device: UsbDevice, private val mInterface: UsbInterface,
    connection: UsbDeviceConnection
) : UsbDeviceDriver(device, connection) {

    private var mIn: UsbEndpoint? = null
    private val mStatusReq = UsbRequest()

    init {
        // A missing bulk OUT endpoint makes the !! throw, so no driver is built for such an
        // interface.
        mOut = findEndpoint(mInterface) { ep ->
            (ep.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.direction == UsbConstants.USB_DIR_OUT
        }!!
        mIn = findEndpoint(mInterface) { ep ->
            (ep.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.direction == UsbConstants.USB_DIR_IN
        }
        if (mIn != null)
            // The status request is bound to the IN endpoint only when one exists; otherwise it
            // stays uninitialized and open() never queues it.
            mStatusReq.initialize(mConnection, mIn)
    }

    @Throws(IOException::class)
    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        Log.d(TAG, "Claiming interface")
        if (!mConnection.claimInterface(mInterface, true)) {
            throw IOException("Could not claim interface")
        }
        if (mIn != null) {
            // The local function reports one payload, then queues the same request again with
            // itself as the callback, so status reads continue one at a time.
            queueReadRequest(mStatusReq) { data ->
                fun statusReadLoop(handler: BarsyManagedDeviceHandler,
                                   driver: PrinterDriver, data: ByteArray) {
                    val result = LinkedHashMap<String, String>()
                    // Flag 0 is Base64.DEFAULT, so the raw status bytes reach the handler as a
                    // Base64 string under the key "status".
                    result["status"] = Base64.encodeToString(data, 0)
                    handler.statusChanged(driver.mDevice.barsyId, result)
                    driver.queueReadRequest(driver.mStatusReq) { statusReadLoop(handler, driver, it)}
                }
                statusReadLoop(handler, this, data)
            }
            // The request thread is started only when there is a status endpoint to read.
            startRequestThread()
        }
    }

    override fun close() {
        super.close()
        mConnection.releaseInterface(mInterface)
        mConnection.close()
    }

    @Throws(IOException::class)
    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        // Writes go to the bulk OUT endpoint chosen in init.
        return writeSync(mOut, buffer, timeoutMillis)
    }

    companion object {
        private const val TAG = "PrinterDriver"
        private val supportedDevices = setOf(
            Pair(0x04B8, 0x0202)
        )

        fun probeVendorSpecific(d: UsbDevice, m: UsbManager): PrinterDriver? {
            // Only the vendor and product pairs in supportedDevices are accepted, and the device
            // must also have a vendor-specific interface.
            if (Pair(d.vendorId, d.productId) in supportedDevices) {
                findUsbInterface(d, UsbConstants.USB_CLASS_VENDOR_SPEC, null, null)?. let { iface ->
                Log.d(TAG, String.format("Vendor specific printer %04X:%04X",
                        d.vendorId, d.productId))
                return PrinterDriver(d, iface, m.openDevice(d))
                }
            }
            return null
        }
        fun probe(d: UsbDevice, m: UsbManager): PrinterDriver? {
            // Try printer protocols 3, 2, then 1
                var iface = findUsbInterface(
                d, UsbConstants.USB_CLASS_PRINTER, 1, 3
            )
            if (iface == null) {
                iface = findUsbInterface(
                    d, UsbConstants.USB_CLASS_PRINTER, 1, 2
                )
            }
            if (iface == null) {
                iface = findUsbInterface(
                    d, UsbConstants.USB_CLASS_PRINTER, 1, 1
                )
            }
            // Returns null when the device has no printer-class interface with subclass 1 and any
            // of these protocols.
            if (iface == null) return null else {
                return PrinterDriver(d, iface, m.openDevice(d))
            }
        }
    }
}
