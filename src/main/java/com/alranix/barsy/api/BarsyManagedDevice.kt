package com.alranix.barsy.api

import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.util.Locale
import org.json.JSONObject

/**
 * Represents the Barsy internal view of a USB / Bluetooth / Embedded and other device information holder
 */
class BarsyManagedDevice(val id: String, private val mName: String, private val pName: String, private val info: Map<String, String>) {

    fun toJson(): String {
        // The entries of toMap, as one JSON object with its values escaped.
        return JSONObject(toMap()).toString()
    }

    fun toMap(): Map<String, String> {
        // Entries on the right win on key clashes, so id, mName and pName replace any same-named
        // keys in info.
        return info + mapOf("id" to id, "mName" to mName, "pName" to pName)
    }
    
    companion object {
        /**
         * Just an utility method for up-facing execution (from JS systems)
         *
         * @param deviceId device id String as provided by [BarsyManagedDevice.id]
         * @return boolean value - if the deviceId starts with the "embedded" prefix
         */
        fun isEmbeddedDeviceId(deviceId: String): Boolean {
            // Matches the "embedded:" ids built by fromEmbeddedDevice; the prefix check leaves out
            // the colon.
            return deviceId.startsWith("embedded")
        }

        val UsbDevice.barsyId: String
            get() {
                // Default-locale format of the numeric device id, e.g. 1002 gives "usb:1002".
                return String.format("usb:%d", deviceId)
            }

        val BluetoothDevice.barsyId: String
            get() {
                // Colons become dashes and hex letters lowercase, so the same adapter always maps
                // to one id.
                return String.format("bt:%s", address.replace(':', '-').lowercase(Locale.ROOT))
            }

        @JvmStatic
        fun fromUsbDevice(d: UsbDevice, usbManager: UsbManager): BarsyManagedDevice {
            // vid and pid are zero-padded four-digit uppercase hex, e.g. 1027 gives "0403".
            val attrs = mutableMapOf(
                "name" to d.deviceName,
                "dClass" to d.deviceClass.toString(),
                "dSubclass" to d.deviceSubclass.toString(),
                "dProtocol" to d.deviceProtocol.toString(),
                "vid" to String.format("%04X", d.vendorId),
                "pid" to String.format("%04X", d.productId),
                "version" to d.version
            )

            if (usbManager.hasPermission(d)) {
                // the serial number is only readable with permission to access the device
                val serialNo = d.serialNumber
                // The serial may still be null with permission; the key is then left out.
                if (serialNo != null)
                    attrs["serial"] = serialNo
            }

            // Missing manufacturer or product names fall back to "Unknown".
            return BarsyManagedDevice(
                    d.barsyId,
                    d.manufacturerName ?: "Unknown", d.productName ?: "Unknown",
                    attrs.toMap())
        }

        @JvmStatic
        fun fromBluetoothDevice(d: BluetoothDevice): BarsyManagedDevice {
            // The name is null when unknown or without the connect permission; it then falls back
            // to "Unknown".
            return BarsyManagedDevice(
                    d.barsyId,
                    /*mName=*/"", d.name ?: "Unknown",
                    mapOf()
            )
        }

        @JvmStatic
        fun fromEmbeddedDevice(id: String, mName: String, pName: String, pSerial: String): BarsyManagedDevice {
            return BarsyManagedDevice(
                    String.format("embedded:%s", id),
                    mName, pName,
                    mapOf("serial" to pSerial)
            )
        }
    }
}
