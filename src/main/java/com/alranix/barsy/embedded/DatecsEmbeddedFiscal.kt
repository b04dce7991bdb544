/*
 * Presents the platform fiscal manager as a managed device whose socket is opened, read and
 * reopened by one background reader thread. The companion's initialize must run before probe.
 * initialize captures the manager's information and builds the single driver, and probe registers
 * that driver. open stores the handler and starts the reader once. The reader publishes the socket
 * and its streams through volatile fields, and writeSync reads those fields to send data on a
 * one-thread executor. close leaves the thread and socket running, and detach only stops delivery
 * to the handler.
 */
package com.alranix.barsy.embedded

import android.os.SystemClock
import android.util.Log
import com.android.fiscal.FiscalManager
import com.android.fiscal.FiscalSocket
import com.android.fiscal.Information
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DatecsEmbeddedFiscal private constructor(
    private val mFiscalManager: FiscalManager,
    override val device: BarsyManagedDevice
) : BarsyManagedDeviceDriver,
    EmbeddedDeviceDriver {
    private val TAG = "DatecsEmbeddedFiscal"

    // Executor used for writing to the stream
    private val mSingleThreadExecutor : ExecutorService = Executors.newFixedThreadPool(1)
    // Socket and streams used for communication with the embedded fiscal device
    @Volatile private var mFiscalSocket : FiscalSocket? = null
    @Volatile private var mInputStream : InputStream? = null
    @Volatile private var mOutputStream : OutputStream? = null
    // Thread that continuously reads data from the fiscal device
    @Volatile private var mReadThread : Thread? = null
    /**
     * Read once per chunk by the reader; data read while it is null is dropped.
     */
    @Volatile private var mHandler: BarsyManagedDeviceHandler? = null

    @Synchronized
    override fun open(
        handler: BarsyManagedDeviceHandler,
        params: Map<String, String>
    ) {
        // The handler is replaced on every call, even when the reader is already running, so a
        // second open redirects data to the new handler.
        mHandler = handler
        if (mReadThread != null) {
            return
        }

        mReadThread = Thread {
            readLoop()
        }
        mReadThread?.start()
    }

    override val deviceSerialNumber: String?
        get() = information?.serialNumber

    @Synchronized
    override fun detach(handler: BarsyManagedDeviceHandler) {
        // Only the handler currently attached is removed, so a stale handler cannot clear a newer
        // one.
        if (mHandler == handler) {
            mHandler = null;
        }
    }

    private fun readLoop() {
        val buffer = ByteArray(2048)

        while (true) {
            // While no socket is open, openDevice is retried once per second until it returns one.
            if (mFiscalSocket == null) {
                val socket = mFiscalManager.openDevice()
                if (socket == null) {
                     SystemClock.sleep(1000)
                } else {
                    mFiscalSocket = socket
                     mInputStream = socket.inputStream
                     mOutputStream = socket.outputStream
                }
            } else {
                try {
                    readFromStream(mInputStream, buffer)
                } catch (e: Exception) {
                    Log.e(TAG, "Error when reading from fiscal socket's input stream")
                    // Any read error drops the socket and streams, so the next pass of the loop
                    // reopens the device.
                    closeSocket()
                }
            }
        }
    }

    private fun closeSocket() {
        try {
            // Close failures are only logged, so the fields below are cleared in every case.
            mFiscalSocket?.close()
        } catch (e: Throwable) {
            Log.e(TAG, "Error on closing fiscal socket")
        }

        mFiscalSocket = null
        mInputStream = null
        mOutputStream = null
    }

    override fun close() {
        //ignore
    }

    private fun readFromStream(inStream: InputStream?, buffer: ByteArray) {
        // A null stream throws here, and readLoop treats that like a read error by closing the
        // socket.
        require(inStream != null) { "The in is null" }
        val read = inStream.read(buffer)
        // A result of -1 marks end of stream, and throwing makes readLoop reopen the device; a
        // zero-byte read sleeps 100 ms instead of spinning.
        if (read < 0) {
            throw IllegalArgumentException("The stream is closed")
        } else if (read > 0) {
            val handler = mHandler
            if (handler != null) {
                handler.dataReceived(device.id, buffer.copyOf(read))
            }
        } else {
            SystemClock.sleep(100)
        }
    }

    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        val outputStream = mOutputStream // we use local var to avoid NPE if closed async
        if (outputStream != null) {
            // Writes run one at a time on the executor thread while the caller blocks on get, and
            // turnOn is called before each write. A failure inside the task surfaces as
            // ExecutionException.
            return mSingleThreadExecutor
                .submit(Callable {
                    mFiscalManager.turnOn()
                    outputStream.write(buffer)
                    outputStream.flush()
                    buffer.size
                }).get()
        }

        // A result of 0 means no stream is open yet, either before the reader connected or after a
        // read error.
        return 0
    }

    companion object {
        /**
         * Shared by all instances; deviceSerialNumber on any instance reads the serial from here.
         */
        private var information: Information? = null
        private var driver: DatecsEmbeddedFiscal? = null
        fun initialize(seq: Int) {
            // When no manager is returned nothing is set, so probe registers nothing.
            val fiscalManager = FiscalManager.getInstance(null)
            if (fiscalManager != null) {
                information = fiscalManager.information
                val device = BarsyManagedDevice.fromEmbeddedDevice(
                    seq.toString(),
                    "Datecs",
                    information!!.firmwareName,
                    information!!.serialNumber
                )
                // A later call replaces the stored driver and information.
                driver = DatecsEmbeddedFiscal(fiscalManager, device)
            }
        }

        /**
         * Registers the driver under its device id, overwriting any entry with the same id;
         * nothing happens before a successful initialize.
         */
        fun probe(registry: MutableMap<String, EmbeddedDeviceDriver>) {
            if (driver != null) {
               registry[driver!!.device.id] = driver!!
            }
        }
    }
}
