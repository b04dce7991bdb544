/*
 * Drives a Bluetooth RFCOMM device. probe creates an unconnected socket for the service UUID held
 * in the companion. open connects that socket and starts a background thread that forwards each
 * chunk read to the handler, writeSync pushes bytes through the output stream, and close tears
 * both down. open must run first, since until then mOutStream is null and writeSync throws. The
 * volatile mClosing flag is shared between close and the read thread so the thread can tell a
 * requested shutdown from a link failure.
 */
package com.alranix.barsy.bt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

class SPPDeviceDriver(device : BluetoothDevice, socket : BluetoothSocket, adapter : BluetoothAdapter) : BarsyManagedDeviceDriver {

    /**
     * Writes the whole buffer, flushes it and returns its full length; timeoutMillis is not used,
     * so the call blocks as long as the stream write does. The return inside apply leaves the
     * method, so the throw is reached only when mOutStream is null, which is before open or after
     * close.
     */
    override fun writeSync(buffer: ByteArray, timeoutMillis : Int): Int {
        mOutStream?.apply {
            write(buffer)
            flush()
            return buffer.size
        }
        throw RuntimeException("No bluetooth socket is open")
    }

    /**
     * Tags every chunk handed to the handler and every log line for this device.
     */
    internal val mDeviceId = BarsyManagedDevice.fromBluetoothDevice(device).id
    private var mReadThread : Thread? = null
    private var mOutStream : OutputStream? = null

    private val mAdapter : BluetoothAdapter = adapter
    private val mDevice : BluetoothDevice = device
    internal val mSocket : BluetoothSocket = socket

    /**
     * Written by close and read by the read thread, hence volatile.
     */
    @Volatile
    internal var mClosing = false

    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        // connect() blocks until the link is up or throws; on a throw no thread is started and
        // mOutStream stays null.
        mAdapter.cancelDiscovery()
        mSocket.connect()
        val inputStream = mSocket.inputStream
        mOutStream = mSocket.outputStream
        mReadThread = Thread(object : Runnable{
            // One buffer is reused for every read, and only a copy of the bytes read is handed on,
            // so the handler never sees later overwrites.
            private val mBuffer : ByteArray = ByteArray(1024)
            override fun run() {
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        val count = inputStream.read(mBuffer)
                        if (count > 0) {
                            handler.dataReceived(mDeviceId, mBuffer.copyOf(count))
                        }
                    } catch(e: Exception) {
                        if (mClosing) {
                            Log.d(TAG, "Read thread stopped on close (device: $mDeviceId)")
                        } else {
                            Log.e(TAG, "Read thread error on device $mDeviceId", e)
                        }
                        // Any read failure ends the loop by setting the interrupt flag, including
                        // the failure caused when close() shuts the socket.
                        Thread.currentThread().interrupt()
                    }
                }
                // When the loop ends on its own error, the thread closes the socket itself; after
                // close() it skips this because close already did.
                if (!mClosing) {
                    try {
                        mSocket.close()
                    } catch (e: IOException) {
                        Log.e(TAG, "Error on closing bluetooth socket (device: $mDeviceId)", e)
                    }
                }
                Log.d(TAG, "Read thread ended $mDeviceId")
            }
        }).apply { start() }
    }

    override fun close() {
        Log.d(TAG, "Closing device $mDeviceId")
        // Set before the socket is closed below, so the read thread's resulting failure is logged
        // as a normal stop rather than as an error.
        mClosing = true
        val thread = mReadThread
        mReadThread = null
        try {
            mSocket.close()
        } catch (e: IOException) {
            Log.e(TAG, "Error on closing bluetooth socket (device: $mDeviceId)", e)
        }
        mOutStream = null
        thread?.apply {
            interrupt()
            try {
                // Waits at most 500 ms for the read thread and then returns anyway; an interrupt
                // arriving during the wait is restored on the caller's thread.
                join(500)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        Log.d(TAG, "Device $mDeviceId closed")
    }

    companion object {
        private val TAG = "SPPDeviceDriver"
        /**
         * Shared by all instances; a change through setSPP_UUID affects only sockets created by
         * later probe calls.
         */
        private var SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        fun getSPP_UUID() : UUID {
            return SPP_UUID
        }

        fun setSPP_UUID(uuid : UUID) {
            SPP_UUID = uuid
        }

        /**
         * Returns a driver holding an unconnected socket, or null when the socket cannot be
         * created; no connection is attempted here.
         */
        fun probe(d: BluetoothDevice, a : BluetoothAdapter): SPPDeviceDriver? {
            try {
                val socket = d.createRfcommSocketToServiceRecord(SPP_UUID)
                return SPPDeviceDriver(d, socket, a)
            } catch (e: IOException) {
                return null
            }
        }
    }

}
