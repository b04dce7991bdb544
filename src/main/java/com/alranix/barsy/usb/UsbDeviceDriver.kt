/*
 * Base for USB drivers that share one UsbDeviceConnection: it finds interfaces and endpoints,
 * writes bulk data synchronously in packet-sized chunks, and delivers asynchronous read results.
 * Reads are registered in a concurrent map keyed by UsbRequest and then queued. A single
 * background thread waits on the connection for completions, removes the matching entry and passes
 * the copied bytes to its handler. close stops that thread and cancels the requests still pending.
 * mOut, open and the endpoint-less writeSync are left for subclasses.
 */
package com.alranix.barsy.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.util.Log
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.bridge.Promise
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Base class for Barsy-managed Android USB device drivers. Read requests queued with [queueReadRequest]
 * are completed on a background thread started by [startRequestThread].
 */
abstract class UsbDeviceDriver protected constructor (protected val mDevice: UsbDevice, protected val mConnection: UsbDeviceConnection) : BarsyManagedDeviceDriver {
    /**
     * Not assigned here; reading it before a subclass assigns it throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mOut: UsbEndpoint

    companion object {
        private const val TAG = "UsbDeviceDriver"
        /**
         * Scans interfaces in index order and returns the first one whose class matches and whose
         * subclass and protocol also match where given; a null subclass or protocol matches
         * anything. For example, iClass 2 with both null returns the first class-2 interface.
         * Returns null when nothing matches, including a device with no interfaces.
         */
        fun findUsbInterface(d: UsbDevice, iClass: Int, iSubclass: Int?, iProtocol: Int?): UsbInterface? {
            var ret: UsbInterface? = null
            var i = 0
            while (i < d.interfaceCount && ret == null) {
                val intf = d.getInterface(i)
                if (intf.interfaceClass == iClass) {
                    if (iSubclass == null || intf.interfaceSubclass == iSubclass) {
                        if (iProtocol == null || intf.interfaceProtocol == iProtocol) {
                            ret = intf
                        }
                    }
                }
                i++
            }

            return ret
        }

    }

    @Throws(IOException::class)
    abstract override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>)

    /**
     * Volatile because close() writes it on the caller's thread while the request thread reads it
     * in its loop condition and its error handler.
     */
    @Volatile protected var mClosed: Boolean = false
    /**
     * Sets mClosed before the interrupt so the loop still exits if the interrupt arrives outside a
     * blocking call. Cancelled requests are dropped from the map, so their handlers are not called
     * afterwards.
     */
    override fun close() {
        mClosed = true
        mReqThread?.interrupt()
        mReqThread = null
        for (entry in mRequestHandlers){
            entry.key.cancel()
        }
        mRequestHandlers.clear()
    }

    /**
     * Returns the first endpoint, in index order, for which f is true, or null if there is none.
     */
    protected fun findEndpoint(usbInterface: UsbInterface, f: (UsbEndpoint) -> Boolean) : UsbEndpoint? {
        var i = 0
        while (i < usbInterface.endpointCount) {
            val ep = usbInterface.getEndpoint(i)
            if (f(ep)) {
                return ep
            }
            i++
        }
        return null
    }

    /**
     * Null until startRequestThread runs and again after close; while it is non-null, a second
     * start does nothing.
     */
    private var mReqThread: Thread? = null
    /**
     * Callers queuing reads and the request thread removing completed ones both change this map,
     * so it must be concurrent. Each value holds the buffer to read into, the handler, and a
     * promise that is used only when the handler is null.
     */
    private val mRequestHandlers = ConcurrentHashMap<UsbRequest, Triple<ByteBuffer?, ((ByteArray)->Unit)?, Promise<ByteArray>?>>()

    /**
     * A request may be queued only once until it completes. Completion removes it and calls the
     * handler once, so reading again needs another queue call. A request the system does not
     * queue (e.g. the device is gone) is forgotten and throws IOException.
     */
    protected fun queueReadRequest(request: UsbRequest, handler: (ByteArray)->Unit){
        if (mRequestHandlers.containsKey(request)){
            throw java.lang.IllegalArgumentException("Request already in queue")
        }
        // The buffer is one max packet long, so each completion delivers at most maxPacketSize
        // bytes, for example 64 for a 64-byte endpoint.
        val buf = ByteBuffer.wrap(ByteArray(request.endpoint.maxPacketSize))
        // Registered before queuing so the request thread finds the entry even if the transfer
        // completes at once.
        mRequestHandlers.set(request, Triple(buf, handler, null))
        if (!request.queue(buf)) {
            mRequestHandlers.remove(request)
            throw IOException("Could not queue request")
        }
    }

    protected fun startRequestThread(){
        if (mReqThread != null){
            return
        }

        mReqThread = Thread {
            while (!mClosed && !Thread.currentThread().isInterrupted){
                try {
                    // Blocks until some queued request on this connection completes; a null result
                    // counts as nothing finished and is retried after 50 ms.
                    val req = mConnection.requestWait()
                    if (null == req){
                        // no requests complete
                        Thread.sleep(50)
                    }else{
                        // Removing the entry means each queue call delivers once. A request with
                        // no entry yields nulls and is ignored.
                        val (buf, handler, promise) = mRequestHandlers.remove(req) ?: Triple(null, null, null)
                        buf?.apply {
                            // flip sets the limit to the current position and rewinds, so data
                            // holds the bytes from 0 up to that position.
                            this.flip()
                            var data = ByteArray(this.limit())
                            this.get(data, 0, this.limit())
                            // The handler takes precedence; the promise is resolved only when no
                            // handler was stored.
                            handler?.also { h -> h(data) } ?: run {
                                promise?.also { p ->p.resolve(data) }
                            }
                        }
                    }
                }catch (e: InterruptedException){
                    // An interrupt, such as the one close sends, ends the thread.
                    break
                }catch (e: Exception){
                    // Other errors are logged and retried after 50 ms while the driver is open;
                    // once it is closed they end the loop.
                    if (!mClosed){
                        Log.e(TAG, "USB request thread error", e)
                        try {
                            Thread.sleep(50)
                        }catch (e: InterruptedException){
                            break
                        }
                    }else{
                        break
                    }
                }
            }
        }
        mReqThread!!.start()
    }

    @Throws(IOException::class)
    protected fun writeSync(ep: UsbEndpoint, buffer: ByteArray, timeoutMillis: Int) : Int {
        var offset = 0

        while(offset < buffer.size) {
            // Each transfer is at most one max packet, and offset advances by the bytes actually
            // sent. For example, 150 bytes with a 64-byte packet take transfers of 64, 64 and 22
            // when each one completes in full.
            val writeLength = minOf(buffer.size - offset, ep.maxPacketSize)
            val amtWritten: Int = mConnection.bulkTransfer(ep, buffer, offset, writeLength, timeoutMillis)

            // A zero or negative result, which bulkTransfer returns on failure, aborts the write;
            // the count of bytes already sent is not returned.
            if (amtWritten <= 0) {
                throw IOException(
                    "Error writing " + writeLength
                            + " bytes at offset " + offset + " length=" + buffer.size
                )
            }

            Log.d(TAG, "Wrote amt=" + amtWritten + " attempted=" + writeLength)
            offset += amtWritten
        }

        // Equals buffer.size on success; an empty buffer returns 0 without any transfer.
        return offset
    }

    /**
     * A missing key returns null. Any exception from f becomes an IllegalArgumentException naming
     * the key and raw value; for example, f = String::toInt on "abc" throws "Invalid argument 'n':
     * abc".
     */
    fun <T> parseParam(params : Map<String, String>, n: String, f: (String)->T) : T? {
        val s = params[n] ?: return null

        try {
            return f(s)
        }catch (e: Exception){
            throw IllegalArgumentException("Invalid argument '$n': ${s}")
        }
    }

    /**
     * Reads fields of a standard USB device descriptor at fixed offsets, with two-byte fields
     * little-endian; for example, raw[2]=0x00 and raw[3]=0x02 give bcdUSB 0x0200. raw needs at
     * least 14 bytes or indexing throws.
     */
    protected class UsbDeviceDescriptor private constructor(val bDescriptorType: Int, val bcdUSB: Int, val bMaxPacketSize0: Int, val bcdDevice: Int) {
        constructor(raw : ByteArray):this((raw[1].toInt() and 0xFF),
            (raw[3].toInt() and 0xFF) * 0x100 + (raw[2].toInt() and 0xFF),
            (raw[7].toInt() and 0xFF),
            (raw[13].toInt() and 0xFF) * 0x100 + (raw[12].toInt() and 0xFF)
        )
    }
        /**
         * Read the first 4 bytes and interpret them as a
         * little-endian 32-bit value
         *
         * @param b the buffer to read from
         * @return the integer interpretation of those 4 bytes
         */
        protected fun le32_to_cpu(b: ByteArray): Int {
            // Builds the value from byte 3 down to byte 0, so bytes 01 02 03 04 give 0x04030201. A
            // top byte of 0x80 or more yields a negative Int.
            var result = 0
            for (i in 3 downTo 0) {
                result = result shl 8
                result += b[i].toInt() and 0xFF
            }
            return result
        }

        /**
         * Write a 32-bit value into 4 bytes, little-endian order
         *
         * @param value the value to write into bytes
         * @return a 4-byte array containing the value, in little-endian format
         */
        protected fun cpu_to_le32(value: Int): ByteArray {
            // Reverses le32_to_cpu: 0x04030201 becomes [0x01, 0x02, 0x03, 0x04]. shr keeps the
            // sign bit, but the 0xFF mask drops it.
            return byteArrayOf(
                (value and 0xFF).toByte(),
                (value shr 8 and 0xFF).toByte(),
                (value shr 16 and 0xFF).toByte(),
                (value shr 24 and 0xFF).toByte()
            )
        }

        /**
         * Endpoint-less write that subclasses must implement; the protected overload above takes
         * an explicit endpoint.
         */
        @Throws(IOException::class)
        abstract override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int

    }
