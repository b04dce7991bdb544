package com.alranix.barsy.api

/**
 * Receives the data and status reported by any [BarsyManagedDeviceDriver]
 */
interface BarsyManagedDeviceHandler {
    fun dataReceived(deviceId: String, data: ByteArray)

    /**
     * Status values may be null, so consumers must handle null entries.
     */
    fun statusChanged(deviceId: String, status: Map<String, Any?>)
}
