// Stand-in for a Bluetooth serial (SPP) device bonded with the terminal, through Robolectric's
// Bluetooth shadows: a named device advertising the SPP UUID among the adapter's bonded devices;
// its RFCOMM socket (SppSocketShadow) loops back what the app sends. disconnect() is the link
// dropping (the system's ACL_DISCONNECTED broadcast).
package com.alranix.barsy.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.ParcelUuid
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object BluetoothSpp {
    const val ADDRESS = "00:1B:10:A0:0B:C1"
    const val NAME = "SPP printer"
    lateinit var device: BluetoothDevice

    fun install() {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(device).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    fun disconnect() {
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }
}
