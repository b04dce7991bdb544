package com.alranix.barsy.api

import android.os.RemoteException
import java.io.IOException
import java.util.concurrent.ExecutionException

/**
 * The base driver interface
 */
interface BarsyManagedDeviceDriver {
    /**
     * Initiate opening of the device driver
     * @param params a "map" of params specific to the implementation / type of device
     * @param handler the interface implementation used to provide the status and data received
     */
    @Throws(RemoteException::class, IOException::class)
    fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String> = mapOf())

    @Throws(
        RemoteException::class,
        IOException::class,
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InterruptedException::class,
        NoSuchMethodException::class,
        ExecutionException::class
    )
    /**
     * Write data
     * @param buffer data to be written to the device
     * @param timeoutMillis write timeout in milliseconds
     */
    fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int

    /**
     * Release the handler; drivers that keep one override this
     */
    fun detach(handler: BarsyManagedDeviceHandler) {}

    /**
     * Close the device
     */
    fun close()
}
