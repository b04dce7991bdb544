/*
 * Adapts one SoftPOS device to the embedded driver interface by forwarding each call to SoftPos
 * along with its own device id.
 */
package com.alranix.barsy.softpos

import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver

class SoftPosDeviceDriver(
    override val device: BarsyManagedDevice, private val manager: SoftPos
) : EmbeddedDeviceDriver {
    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        manager.open(device.id, handler, params)
    }

    override fun close() {
        manager.close(device.id)
    }

    /**
     * timeoutMillis is unused. The call returns once the buffer reaches the provider, and any
     * reply comes later through the open handler.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class)
    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        return manager.sendData(device.id, buffer)
    }

    override val deviceSerialNumber: String?
        get() = manager.getProviderSerialNumber(device.id)
}
