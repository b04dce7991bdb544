/*
 * Drives the built-in printer through the platform PrinterManager, following the same pattern as
 * the embedded pinpad driver. initialize builds the single shared driver whenever a PrinterManager
 * instance is returned, and probe registers it by device id. open starts one background thread
 * that opens the printer socket, retries every second while it is unavailable, forwards read bytes
 * to the current handler and reconnects after failures. writeSync queues writes on one executor
 * thread and returns the byte count once flushed, with no power-on step before writing.
 */
package com.alranix.barsy.embedded

import android.os.SystemClock
import android.util.Log
import com.android.printer.PrinterManager
import com.android.printer.PrinterSocket
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class DatecsEmbeddedPrinter private constructor(
    private val mPrinterManager: PrinterManager,
    override val device: BarsyManagedDevice,
) : BarsyManagedDeviceDriver, EmbeddedDeviceDriver {

    /**
     * A fixed value reported as the serial number, shared by every instance.
     */
    val sn = "123456"
    private val TAG: String = "DatecsEmbeddedPrinter"

    @Volatile
    private var mReadThread: Thread? = null

    @Volatile
    private var mHandler: BarsyManagedDeviceHandler? = null

    @Volatile
    private var mPrinterSocket: PrinterSocket? = null

    @Volatile
    private var mInputStream: InputStream? = null

    @Volatile
    private var mOutputStream: OutputStream? = null

    private val mSingleThreadExecutor = Executors.newFixedThreadPool(1)

    override val deviceSerialNumber: String
        get() = sn

    @Synchronized
    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        // Setting the handler before the thread check lets a repeated open redirect incoming data
        // without starting a second reader.
        mHandler = handler

        if (mReadThread != null)
            return

        mReadThread = Thread { this.readLoop() }.apply { this.start() }
    }

    @Synchronized
    override fun detach(handler: BarsyManagedDeviceHandler) {
        if (mHandler == handler)
            mHandler = null
    }

    /**
     * Endless loop on the reader thread that owns opening, reading and resetting the socket and
     * its streams.
     */
    private fun readLoop() {
        val buffer = ByteArray(2048)
        while (true) {
            if (mPrinterSocket == null) {
                mPrinterSocket = mPrinterManager.openPrinter()

                if (mPrinterSocket == null) {
                    SystemClock.sleep(1000)
                    continue
                }

                mInputStream = mPrinterSocket!!.inputStream
                mOutputStream = mPrinterSocket!!.outputStream
                // Go back to the top so the next pass reads from the streams just obtained.
                continue
            }

            try {
                readFromStream(mInputStream, buffer)
            } catch (ex: Exception) {
                Log.e(TAG, "Error when reading from printer socket's input stream")
                // After closeSocket the socket field is null, so the loop reopens the printer on
                // the next pass.
                closeSocket()
            }
        }
    }

    private fun closeSocket() {
        try {
            mPrinterSocket?.close()
        } catch (ex: Throwable) {
            Log.e(TAG, "Error on closing printer socket")
        }

        mPrinterSocket = null
        mInputStream = null
        mOutputStream = null
    }

    @Throws(IOException::class)
    private fun readFromStream(inStream: InputStream?, buf: ByteArray) {
        if (inStream == null) {
            throw IllegalArgumentException("The in is null")
        }

        // A return of -1 becomes an exception so readLoop reconnects; a return of 0 only sleeps
        // for 100 ms.
        val len = inStream.read(buf)
        if (len < 0) {
            throw IllegalArgumentException("The stream is closed")
        }

        if (len > 0) {
            // The copy is trimmed to the bytes read, e.g. 12 bytes gives a 12-byte array, separate
            // from the reused buffer.
            mHandler?.dataReceived(device.id, buf.copyOf(len))
        } else {
            SystemClock.sleep(100)
        }
    }

    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        // Returns 0 while no socket is open; the captured stream stays fixed even if the field is
        // cleared during the write.
        val outputStream = mOutputStream ?: return 0

        val callable = Callable<Int> {
            outputStream.write(buffer)
            outputStream.flush()
            buffer.size
        }

        // The caller waits for the queued write; errors come back as ExecutionException.
        return mSingleThreadExecutor.submit(callable).get()
    }

    override fun close() {}

    companion object {
        private var driver: DatecsEmbeddedPrinter? = null

        fun initialize(seq: Int) {
            val printerManager = PrinterManager.getInstance(null)

            if (printerManager != null) {
                val device = BarsyManagedDevice.fromEmbeddedDevice(
                    seq.toString(),
                    "Datecs", "BC-50E", driver?.sn ?: "na"
                )

                // Replaces any earlier driver, so probe then registers the newest one.
                driver = DatecsEmbeddedPrinter(printerManager, device)
            }
        }

        /**
         * Registers nothing if initialize never created a driver; otherwise it puts the driver
         * under its device id.
         */
        fun probe(registry: MutableMap<String, EmbeddedDeviceDriver>) {
            driver?.let {
                registry.put(it.device.id, it)
            }
        }
    }
}
