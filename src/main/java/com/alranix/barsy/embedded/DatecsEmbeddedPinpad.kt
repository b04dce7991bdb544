/*
 * Drives the built-in pinpad through the platform PinpadManager and relays its bytes to a
 * registered handler. The companion's initialize must run first: it reads the pinpad information
 * and, only when that is present, builds the one shared driver instance that probe and barsyId
 * expose. Calling open starts a single background thread that keeps opening the pinpad socket,
 * reads from it and hands each chunk to the current handler, reconnecting after any read failure.
 * writeSync reuses the socket's output stream, powers the pinpad on if needed and writes on one
 * executor thread while the caller waits for the result.
 */
package com.alranix.barsy.embedded

import android.os.SystemClock
import android.util.Log
import com.android.pinpad.Information
import com.android.pinpad.PinpadManager
import com.android.pinpad.PinpadSocket
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Instances come only from initialize, so at most one driver is held at a time.
 */
class DatecsEmbeddedPinpad private constructor(
    private val mPinpadManager: PinpadManager,
    override val device: BarsyManagedDevice,
) : BarsyManagedDeviceDriver, EmbeddedDeviceDriver {
    private val TAG: String = "DatecsEmbeddedPinpad"

    @Volatile
    private var mReadThread: Thread? = null

    @Volatile
    private var mHandler: BarsyManagedDeviceHandler? = null

    @Volatile
    private var mPinpadSocket: PinpadSocket? = null

    @Volatile
    private var mInputStream: InputStream? = null

    @Volatile
    private var mOutputStream: OutputStream? = null

    /**
     * One worker thread puts concurrent writeSync calls in a queue, so their bytes never
     * interleave on the stream.
     */
    private val mSingleThreadExecutor = Executors.newFixedThreadPool(1)

    override val deviceSerialNumber: String?
        get() = information?.serialNumber

    @Synchronized
    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        // The handler is swapped before the thread check, so a second open only changes who
        // receives data and does not start another reader.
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
     * Runs forever on the reader thread; the socket and both stream fields are owned here and are
     * set or cleared only by this loop and closeSocket.
     */
    private fun readLoop() {
        val buffer = ByteArray(2048)
        while (true) {
            if (mPinpadSocket == null) {
                mPinpadSocket = mPinpadManager.openPinpad()

                if (mPinpadSocket == null) {
                    // No pinpad socket available yet, so retry about once per second.
                    SystemClock.sleep(1000)
                    continue
                }

                mInputStream = mPinpadSocket!!.inputStream
                mOutputStream = mPinpadSocket!!.outputStream
                // Loops back so the next pass goes straight to reading with the new streams.
                continue
            }

            try {
                readFromStream(mInputStream, buffer)
            } catch (ex: Exception) {
                Log.e(TAG, "Error when reading from pinpad socket's input stream")
                // Clearing the socket makes the next iteration reopen it, so read errors lead to
                // reconnection rather than ending the loop.
                closeSocket()
            }
        }
    }

    private fun closeSocket() {
        try {
            mPinpadSocket?.close()
        } catch (ex: Throwable) {
            Log.e(TAG, "Error on closing pinpad socket")
        }

        // All three fields are reset together, so writeSync sees a null output stream and returns
        // 0 until reconnection.
        mPinpadSocket = null
        mInputStream = null
        mOutputStream = null
    }

    @Throws(IOException::class)
    private fun readFromStream(inStream: InputStream?, buf: ByteArray) {
        if (inStream == null) {
            throw IllegalArgumentException("The in is null")
        }

        // Blocks until data arrives; a result of -1 means end of stream and is turned into an
        // exception so readLoop reconnects.
        val len = inStream.read(buf)
        if (len < 0) {
            throw IllegalArgumentException("The stream is closed")
        }

        if (len > 0) {
            // Only the filled part is copied, e.g. 5 bytes read gives a 5-byte array, so the
            // handler never sees later overwrites of the shared 2048-byte buffer.
            mHandler?.dataReceived(device.id, buf.copyOf(len))
        } else {
            SystemClock.sleep(100)
        }
    }

    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        // The stream is captured once, so a concurrent closeSocket clearing the field does not
        // change which stream this write uses.
        val outputStream = mOutputStream ?: return 0

        val callable = Callable<Int> {
            // Try to power the pinpad on, at most 4 times, until it reports status 1
            for (i in 0..3) {
                if (mPinpadManager.getStatus() != 1) {
                    mPinpadManager.turnOn()
                } else {
                    break
                }
            }
            // Reached even if the status check never succeeded in four tries.
            outputStream.write(buffer)
            outputStream.flush()
            buffer.size
        }

        // Blocks the caller until the worker finishes; a write failure is rethrown wrapped in
        // ExecutionException.
        return mSingleThreadExecutor.submit(callable).get()
    }

    override fun close() {}

    companion object {
        private var information: Information? = null
        private var driver: DatecsEmbeddedPinpad? = null

        fun initialize(seq: Int) {
            val pinpadManager = PinpadManager.getInstance(null)
            information = pinpadManager.information

            // Without information no driver is created, so probe registers nothing and barsyId
            // returns null.
            if (information != null) {
                val device = BarsyManagedDevice.fromEmbeddedDevice(
                    seq.toString(),
                    "Datecs", information!!.firmwareName, information!!.serialNumber
                )

                driver = DatecsEmbeddedPinpad(pinpadManager, device)
            }
        }

        val barsyId: String?
            get() = driver?.device?.id

        /**
         * The key is the device id, so an earlier entry under the same id is overwritten.
         */
        fun probe(registry: MutableMap<String, EmbeddedDeviceDriver>) {
            driver?.let {
                registry.put(it.device.id, it)
            }
        }
    }
}
