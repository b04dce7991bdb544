/*
 * Exposes point-of-sale peripherals to JavaScript under the executor name "devices": built-in
 * embedded drivers, USB devices and bonded Bluetooth SPP devices, each addressed by an id prefixed
 * "embedded:", "usb:" or "bt:". The init block probes embedded drivers and registers broadcast
 * receivers. getAttachedDevices lists what can be used, and connectDevice picks and opens a
 * driver, storing it in connectedDevices, which sendData, the detach receivers and dispose all
 * read. Drivers are opened with this object as their handler, so they report back through
 * dataReceived and statusChanged, which forward to callbacks installed by setEventHandlers. Until
 * those callbacks are set, every event is dropped.
 */
package com.alranix.barsy.pos

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDevice.Companion.barsyId
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.DevicesApi
import com.alranix.barsy.api.EmbeddedDeviceDriver
import com.alranix.barsy.bridge.JSFunction1
import com.alranix.barsy.bridge.JSFunction2
import com.alranix.barsy.bt.SPPDeviceDriver
import com.alranix.barsy.embedded.DaisySmart
import com.alranix.barsy.embedded.DatecsEmbeddedFiscal
import com.alranix.barsy.embedded.DatecsEmbeddedPinpad
import com.alranix.barsy.embedded.DatecsEmbeddedPrinter
import com.alranix.barsy.embedded.MyPosEmbeddedFiscal
import com.alranix.barsy.embedded.MyPosEmbeddedSmart
import com.alranix.barsy.embedded.SunmiEmbeddedPrinter
import com.alranix.barsy.embedded.TremolSTS
import com.alranix.barsy.softpos.SoftPos
import com.alranix.barsy.usb.CdcAcmSerialDriver
import com.alranix.barsy.usb.FtdiSerialDriver
import com.alranix.barsy.usb.PL2303SerialDriver
import com.alranix.barsy.usb.PrinterDriver
import com.alranix.barsy.usb.UsbDeviceDriver

import java.util.concurrent.CompletableFuture
import kotlin.reflect.KFunction2

class DevicesApiImpl(override val activity: MainActivity) : JSExecutor("devices"), DevicesApi,
    BarsyManagedDeviceHandler {

    private val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * The intent names this app's package so the permission result comes back only here.
     * FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to it.
     */
    private val usbPermissionIntent =
        PendingIntent.getBroadcast(
            activity, 0, Intent(USB_PERMISSION).setPackage(activity.packageName),
            PendingIntent.FLAG_MUTABLE
        )
    /**
     * Holds the permission request in flight. checkGrantedPermission creates it and usbReceiver
     * completes it, so each new request replaces the previous one.
     */
    private var completableFuture: CompletableFuture<UsbDevice>? = null
    private var onDeviceAttached: JSFunction1<BarsyManagedDevice>? = null
    private var onDeviceDetached: JSFunction1<String>? = null
    private var onDataReceived: JSFunction2<String, String>? = null
    private var onStatusChanged: JSFunction2<String, Map<String, Any?>>? = null
    private val embeddedDevices: MutableMap<String, EmbeddedDeviceDriver> = mutableMapOf()
    /**
     * Open drivers keyed by device id. An entry means the driver is already open, so connect calls
     * skip it and sendData can route to it.
     */
    private val connectedDevices: MutableMap<String, BarsyManagedDeviceDriver> = mutableMapOf()
    private val mDatecsEmbeddedPinPadStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // LED state is forwarded only while the pinpad is connected. A missing "state" extra
            // is reported as "0", and the value is sent as a string.
            if (connectedDevices.containsKey(DatecsEmbeddedPinpad.barsyId!!)) {
                val state: Int = intent.getIntExtra("state", 0)
                statusChanged(DatecsEmbeddedPinpad.barsyId!!, mapOf("state" to "$state"))
            }
        }
    }

    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        fun retrieveDevice(intent: Intent): UsbDevice? {
            // On API 33 and above the typed getter is used; the untyped overload is deprecated
            // there.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            }
            else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Completing the future releases the join in checkGrantedPermission. When permission
            // is denied, the exceptional completion makes join throw, so the connect or
            // serial-number call fails.
            if (USB_PERMISSION == action) {
                synchronized(this) { //noinspection ConstantConditions
                    val device = retrieveDevice(intent)
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        //user choose YES for your previously popup window asking for grant permission for this usb device
                        completableFuture?.complete(device)
                    }
                    else {
                        Log.d("USB", "permission denied for device ${device?.deviceName}")
                        completableFuture?.completeExceptionally(RuntimeException("Permission denied"))
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) { //noinspection ConstantConditions
                synchronized(this) {
                    val device = retrieveDevice(intent)
                    if (device != null) {
                        // Attachment only tells JS about the device; nothing is opened until
                        // connectDevice is called.
                        onDeviceAttached?.callAndKeep(BarsyManagedDevice.fromUsbDevice(device, usbManager))
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) { //noinspection ConstantConditions
                synchronized(this) {
                    val device = retrieveDevice(intent)
                    if (device != null) {
                        // The driver is closed and removed before JS hears of the detach, so a
                        // reconnect from the callback goes through connectUsbDevice again.
                        disconnectUsbDevice(device)
                        onDeviceDetached?.callAndKeep(device.barsyId)
                    }
                }
            }
        }
    }

    /**
     * Returns an empty list when there is no adapter or any platform permission is missing.
     * Devices whose cached uuids are null count as not offering SPP and are left out.
     */
    private fun getBtDevices(): List<BluetoothDevice> {
        val manager = activity.getSystemService(BluetoothManager::class.java)
        val adapter = manager.adapter ?: return listOf()
        val allAllowed =
            PLATFORM_BT_PERMISSIONS.all { permission ->
                ActivityCompat.checkSelfPermission(activity, permission) ==
                        PackageManager.PERMISSION_GRANTED
            }
        if (!allAllowed) return listOf()
        val bondedDevices: Set<BluetoothDevice> = adapter.bondedDevices
        return bondedDevices.filter { it.uuids?.any { parcelUuid -> parcelUuid.uuid == SPPDeviceDriver.getSPP_UUID() } == true }.toList()
    }

    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE,
                    BluetoothDevice::class.java
                )
            else
                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            // Only ACL disconnects of devices with an open driver matter; other devices and
            // actions are ignored.
            if (device != null && intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                val driver = connectedDevices[device.barsyId]
                if (driver != null) {
                    driver.close()
                    connectedDevices.remove(device.barsyId)
                    onDeviceDetached?.callAndKeep(device.barsyId)
                }
            }
        }
    }

    init {
        DatecsEmbeddedFiscal.probe(embeddedDevices)
        DatecsEmbeddedPinpad.probe(embeddedDevices)
        // The state receiver is registered only when the pinpad probe set an id, and dispose tests
        // the same condition before unregistering.
        if (DatecsEmbeddedPinpad.barsyId != null) {
            ContextCompat.registerReceiver(
                activity,
                mDatecsEmbeddedPinPadStateReceiver,
                IntentFilter("android.intent.action.LED_STATE_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        DatecsEmbeddedPrinter.probe(embeddedDevices)
        MyPosEmbeddedFiscal.probe(embeddedDevices)
        MyPosEmbeddedSmart.probe(activity, embeddedDevices)
        TremolSTS.probe(activity, embeddedDevices)
        DaisySmart.probe(activity, embeddedDevices)

        // Permission results, attach events and detach events share one receiver, which tells them
        // apart by action.
        val filter = IntentFilter(USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        ContextCompat.registerReceiver(
            activity,
            usbReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        val btFilter = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        activity.registerReceiver(bluetoothReceiver, btFilter)
    }

    private fun findUsbDevice(deviceId: String): UsbDevice {
        // This is a linear scan of the devices attached now. An id that no longer matches any
        // device, for example after unplugging, throws IllegalArgumentException.
        return usbManager.deviceList.values.stream()
            .filter { d: UsbDevice -> d.barsyId == deviceId }
            .findFirst().orElseThrow { IllegalArgumentException("Unknown device id:$deviceId") }
    }

    private fun findBtDevice(deviceId: String): BluetoothDevice {
        return getBtDevices().firstOrNull { BarsyManagedDevice.fromBluetoothDevice(it).id == deviceId }
            ?: throw IllegalArgumentException("Unknown device id:$deviceId")
    }

    /**
     * When permission is missing, this blocks the calling thread on join until usbReceiver
     * delivers the result. The granted device is then compared with the requested one, and a
     * mismatch throws.
     */
    private fun checkGrantedPermission(usbDevice: UsbDevice) {
        if (!usbManager.hasPermission(usbDevice)) {
            completableFuture = CompletableFuture()
            usbManager.requestPermission(
                usbDevice,
                usbPermissionIntent
            )
            if (usbDevice != completableFuture!!.join()) {
                throw RuntimeException("Unexpected usb device was granted permission")
            }
        }
    }

    private fun connectUsbDevice(device: UsbDevice, cfg: Map<String, String>?) {
        if (!connectedDevices.containsKey(device.barsyId)) {
            // The first non-null driver wins: the vendor/product table, then the CDC-ACM probe,
            // then the printer class probe, then the vendor-specific printer probe. A pair that is
            // in vendorSpecificMap uses only that table's probe before falling back.
            val driver: UsbDeviceDriver? = vendorSpecificMap.getOrDefault(
                Pair(device.vendorId, device.productId), null)?.invoke(device, usbManager) ?:
            CdcAcmSerialDriver.probe(device, usbManager) ?:
            PrinterDriver.probe(device, usbManager) ?:
            PrinterDriver.probeVendorSpecific(device, usbManager)
            if (driver != null) {
                // Opening happens before the driver is stored, so if open throws, nothing is
                // recorded as connected.
                driver.open(this, cfg ?: mapOf())
                connectedDevices[device.barsyId] = driver
            }
            else {
                val interfaces = (0 until device.interfaceCount).joinToString(", ") { i ->
                    val usbInterface = device.getInterface(i)
                    String.format("if%d[class=%d sub=%d proto=%d]", i, usbInterface.interfaceClass, usbInterface.interfaceSubclass, usbInterface.interfaceProtocol)
                }
                // For vendor 4660 and product 43981, %04X gives "vid=1234 pid=ABCD", followed by
                // the device class triple and one bracket per interface. This lets the exception
                // text identify the unsupported hardware.
                val fingerprint = String.format(
                    "vid=%04X pid=%04X class=%d sub=%d proto=%d %s",
                    device.vendorId, device.productId,
                    device.deviceClass, device.deviceSubclass, device.deviceProtocol,
                    interfaces
                )
                Log.w("USB", "Unsupported device ${device.barsyId}: $fingerprint")
                throw RuntimeException("Unsupported device (${fingerprint})")
            }
        }
    }

    private fun disconnectUsbDevice(device: UsbDevice) {
        val driver = connectedDevices[device.barsyId]
        if (driver != null) {
            driver.close()
            connectedDevices.remove(device.barsyId)
        }
    }

    private fun connectBluetoothDevice(device: BluetoothDevice, cfg: Map<String, String>?) {
        val bt = BarsyManagedDevice.fromBluetoothDevice(device)
        // The driver is keyed by the BarsyManagedDevice id, which is the same id findBtDevice
        // matches on.
        if (!connectedDevices.containsKey(bt.id)) {
            val btAdapter =
                activity.getSystemService(BluetoothManager::class.java).adapter
            val driver = SPPDeviceDriver.probe(device, btAdapter) ?: throw RuntimeException("Unsupported device")
            driver.open(this, cfg ?: mapOf())
            connectedDevices[bt.id] = driver
        }
    }

    override fun base64(bytes: ByteArray): String {
        // Encoded output has no line breaks and no trailing '=' padding. Decoding uses the DEFAULT
        // flags.
        return Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.NO_PADDING)
    }

    override fun base64(string: String): ByteArray {
        return Base64.decode(string, Base64.DEFAULT)
    }

    /**
     * Drivers call this with raw bytes, and JS receives them as a base64 string.
     */
    override fun dataReceived(deviceId: String, data: ByteArray) {
        onDataReceived?.callAndKeep(deviceId, base64(data))
    }

    override fun statusChanged(deviceId: String, status: Map<String, Any?>) {
        onStatusChanged?.callAndKeep(deviceId, status)
    }

    override fun setEventHandlers(
        onDeviceAttached: JSFunction1<BarsyManagedDevice>?,
        onDeviceDetached: JSFunction1<String>?,
        onDataReceived: JSFunction2<String, String>?,
        onStatusChanged: JSFunction2<String, Map<String, Any?>>?
    ) {
        // Previous callbacks are closed before being replaced. Passing null for a handler turns
        // that event off.
        this.onDeviceAttached?.close()
        this.onDeviceDetached?.close()
        this.onDataReceived?.close()
        this.onStatusChanged?.close()
        this.onDeviceAttached = onDeviceAttached
        this.onDeviceDetached = onDeviceDetached
        this.onDataReceived = onDataReceived
        this.onStatusChanged = onStatusChanged
    }

    override fun getAttachedDevices(): Array<Map<String, String>> {
        val devices = mutableListOf<BarsyManagedDevice>()
        // Sunmi and SoftPos are probed on every listing rather than in init. The result lists
        // embedded devices first, then USB, then bonded SPP devices.
        SunmiEmbeddedPrinter.probe(embeddedDevices)
        SoftPos.probe(embeddedDevices)
        devices.addAll(embeddedDevices.values.map { driver -> driver.device })
        devices.addAll(usbManager.deviceList.values.map { BarsyManagedDevice.fromUsbDevice(it, usbManager) })
        devices.addAll(getBtDevices().map { BarsyManagedDevice.fromBluetoothDevice(it) })
        return devices.map { it.toMap() }.toTypedArray()
    }

    override fun getDeviceSerialNumber(deviceId: String): String? {
        // An "embedded:" id that is not in the map falls through the other branches and ends in
        // "Unknown device". A USB id may block waiting for permission, and a Bluetooth id returns
        // the device's MAC address.
        return if (deviceId.startsWith("embedded:") && embeddedDevices.containsKey(deviceId)) {
            embeddedDevices[deviceId]!!.deviceSerialNumber
        }
        else if (deviceId.startsWith("usb:")) {
            val device = findUsbDevice(deviceId)
            checkGrantedPermission(device)
            device.serialNumber
        }
        else if (deviceId.startsWith("bt:")) {
            findBtDevice(deviceId).address
        }
        else {
            throw RuntimeException("Unknown device")
        }
    }

    override fun connectDevice(deviceId: String, params: Map<String, String>?) {
        // An unknown embedded id or an unrecognised prefix returns without error and without
        // connecting anything.
        if (deviceId.startsWith("embedded:")) {
            val driver = embeddedDevices[deviceId]
            if (driver != null) {
                driver.open(this, params ?: mapOf())
                connectedDevices[deviceId] = driver
            }
        }
        else if (deviceId.startsWith("usb:")) {
            val device = findUsbDevice(deviceId)
            checkGrantedPermission(device)
            connectUsbDevice(device, params)
        }
        else if (deviceId.startsWith("bt:")) {
            connectBluetoothDevice(findBtDevice(deviceId), params)
        }
    }

    override fun sendData(deviceId: String, data64: String) {
        // Data arrives base64-encoded and is written synchronously with 3000 as the timeout. Ids
        // with no open driver are ignored.
        connectedDevices[deviceId]?.writeSync(base64(data64), 3000)
    }

    override fun dispose() {
        // All three receivers registered in init are removed, the pinpad one under the same
        // condition used to register it. Then every open driver is closed and the map is cleared.
        activity.unregisterReceiver(bluetoothReceiver)
        activity.unregisterReceiver(usbReceiver)
        if (DatecsEmbeddedPinpad.barsyId != null) {
            activity.unregisterReceiver(mDatecsEmbeddedPinPadStateReceiver)
        }
        connectedDevices.values.forEach { it.close() }
        connectedDevices.clear()
    }

    companion object {
        private const val USB_PERMISSION = "com.alranix.barsy.pos.USB_PERMISSION"

        /**
         * Maps each vendor/product pair to its serial driver's probe. PL2303 contributes the keys
         * of its map and FTDI contributes its pairs directly. On a duplicate pair, the FTDI entry
         * wins because it is on the right of +.
         */
        private val vendorSpecificMap: Map<Pair<Int, Int>, KFunction2<UsbDevice, UsbManager, UsbDeviceDriver?>> = PL2303SerialDriver.supportedDevices
            .map { Pair(it.key, PL2303SerialDriver::probe) }.toMap() + FtdiSerialDriver.supportedDevices
            .map { Pair(it, FtdiSerialDriver::probe) }.toMap()

        /**
         * Android 12 (S) and later require the runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN
         * permissions, while earlier versions use the legacy pair. getBtDevices requires every
         * permission in this array.
         */
        internal val PLATFORM_BT_PERMISSIONS =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            else
                arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }
}
