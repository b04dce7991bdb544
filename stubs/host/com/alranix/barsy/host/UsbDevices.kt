// Stand-in for USB devices plugged into the terminal, each a small model of its chip behind
// UsbHostShadows: it keeps the control transfers the app sends, what the app writes, and answers
// the app's reads. The serial adapters (PL2303, FTDI FT232R, CDC-ACM) have a loopback plug on their
// serial port, so what the app sends comes back as data, and the PL2303's and FTDI's modem lines can be raised; the
// printer (printer class, Epson 04B8:0202) keeps what it is sent and answers DLE EOT n with its
// status byte. UsbDevices.install() plugs in one of each with the app's permission to use them.
package com.alranix.barsy.host

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

object UsbDevices {
    /** What the user answers when the app asks for permission to use a device. */
    @Volatile var userGrants = true
    private val models = ConcurrentHashMap<String, Model>()
    lateinit var pl2303: Pl2303; lateinit var ftdi: Ftdi; lateinit var cdcAcm: CdcAcm; lateinit var printer: Printer

    /** Plugs the four devices in before the app starts; the app may use them. */
    fun install() {
        userGrants = true
        models.clear()
        pl2303 = plugIn(Pl2303(2)); ftdi = plugIn(Ftdi(3)); cdcAcm = plugIn(CdcAcm(4)); printer = plugIn(Printer(5))
    }

    fun model(device: UsbDevice): Model = models.getValue(device.deviceName)

    /** Plugs [model] in, and the system announces it; [granted] if the app may use it already. */
    fun <M : Model> attach(model: M, granted: Boolean = true) =
        plugIn(model, granted).also { announce(UsbManager.ACTION_USB_DEVICE_ATTACHED, it) }

    private fun <M : Model> plugIn(model: M, granted: Boolean = true): M {
        models[model.device.deviceName] = model
        shadowOf(usbManager()).addOrUpdateUsbDevice(model.device, granted)
        return model
    }

    fun detach(model: Model) {
        shadowOf(usbManager()).removeUsbDevice(model.device)
        announce(UsbManager.ACTION_USB_DEVICE_DETACHED, model)
    }

    private fun usbManager() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    private fun announce(action: String, model: Model) =
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, model.device))

    fun bulk(address: Int) = UsbEndpoint(address, 2, 64, 0)
    fun interrupt(address: Int, size: Int) = UsbEndpoint(address, 3, size, 1)
    fun usbInterface(id: Int, cls: Int, sub: Int, proto: Int, vararg endpoints: UsbEndpoint) =
        UsbInterface(id, 0, null, cls, sub, proto).apply { setEndpoints(endpoints) }

    /** A device at bus 1, [address]: descriptors, transfers and the reads the app has queued. */
    abstract class Model(address: Int, vid: Int, pid: Int, deviceClass: Int, private val bcdUsb: Int,
                         private val bcdDevice: Int, manufacturer: String, product: String, val serial: String,
                         vararg interfaces: UsbInterface) {
        val device: UsbDevice = UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", address), vid, pid,
            deviceClass, 0, 0, manufacturer, product, "1.00",
            arrayOf(UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(interfaces) }), serial,
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = serial
            })
        /** Every byte the app has written. */
        val received = ByteArrayOutputStream()
        val claimed: MutableSet<Int> = ConcurrentHashMap.newKeySet()
        /** The app has closed its connection. */
        @Volatile var closed = false
        private val pending = mutableMapOf<Int, ArrayDeque<Pair<UsbRequest, ByteBuffer>>>()
        private val backlog = mutableMapOf<Int, ArrayDeque<ByteArray>>()

        /** The 18-byte device descriptor. */
        fun descriptors(): ByteArray = byteArrayOf(18, 1, bcdUsb.toByte(), (bcdUsb shr 8).toByte(),
            device.deviceClass.toByte(), 0, 0, 64, device.vendorId.toByte(), (device.vendorId shr 8).toByte(),
            device.productId.toByte(), (device.productId shr 8).toByte(), bcdDevice.toByte(), (bcdDevice shr 8).toByte(), 1, 2, 3, 1)

        fun claim(id: Int, claim: Boolean): Boolean {
            if (claim) claimed.add(id) else claimed.remove(id)
            return true
        }

        fun control(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int): Int {
            val out = if (type and 0x80 == 0) buffer?.copyOfRange(offset, offset + length) else null
            // A request the device cannot take stalls (-1).
            val answer = try {
                answer(type, request, value, index, out)
            } catch (e: IllegalArgumentException) {
                return -1
            } ?: return if (type and 0x80 == 0) length else -1
            answer.copyInto(buffer!!, offset, 0, minOf(length, answer.size))
            return minOf(length, answer.size)
        }

        /** The bytes a device-to-host control request reads; null for the host-to-device ones. */
        protected open fun answer(type: Int, request: Int, value: Int, index: Int, data: ByteArray?): ByteArray? = null

        fun bulkOut(endpoint: Int, buffer: ByteArray, offset: Int, length: Int): Int {
            val bytes = buffer.copyOfRange(offset, offset + length)
            synchronized(received) { received.write(bytes) }
            fromHost(bytes)
            return length
        }

        protected abstract fun fromHost(bytes: ByteArray)

        /** Sends [packet] on IN [endpoint]: it fills the app's next read there. */
        @Synchronized fun toHost(endpoint: Int, packet: ByteArray) {
            val read = pending[endpoint]?.removeFirstOrNull()
            if (read != null) fill(read, packet) else backlog.getOrPut(endpoint) { ArrayDeque() }.add(packet)
        }

        @Synchronized fun queue(request: UsbRequest, buffer: ByteBuffer) {
            val endpoint = request.endpoint.address
            val packet = backlog[endpoint]?.removeFirstOrNull()
            if (packet != null) fill(request to buffer, packet) else pending.getOrPut(endpoint) { ArrayDeque() }.add(request to buffer)
        }

        @Synchronized fun cancel(request: UsbRequest) = pending.values.any { reads -> reads.removeIf { it.first === request } }

        private fun fill(read: Pair<UsbRequest, ByteBuffer>, packet: ByteArray) {
            read.second.put(packet, 0, minOf(packet.size, read.second.remaining()))
            Shadow.extract<UsbHostShadows.Request>(read.first).complete()
        }
    }

    /** A serial adapter with a loopback plug; [line] is the line setting the chip was given. */
    abstract class SerialAdapter(address: Int, vid: Int, pid: Int, deviceClass: Int, bcdUsb: Int, bcdDevice: Int,
                                 product: String, vararg interfaces: UsbInterface) :
        Model(address, vid, pid, deviceClass, bcdUsb, bcdDevice, "Stand-in", product, "SER$address", *interfaces) {
        /** e.g. "9600 8N1" */
        @Volatile var line = "9600 8N1"

        /** Reads a CDC line coding: baud rate (LE), stop bits 0/1/2 = 1/1.5/2, parity NOEMS, data bits. */
        protected fun lineCoding(c: ByteArray): String {
            require(c[4] in 0..2 && c[5] in 0..4) { "bad line coding" }
            return String.format("%d %d%s%s", ByteBuffer.wrap(c, 0, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int,
                c[6].toInt(), "NOEMS"[c[5].toInt()], listOf("1", "1.5", "2")[c[4].toInt()])
        }
    }

    /**
     * Prolific PL2303, an HX (USB 1.1) or, with [bcdUsb] 0x200, a TA (bcdDevice 0x300) or TB
     * (0x500): vendor registers, CDC-style line coding, status on its interrupt endpoint. It takes
     * the vendor requests of these chips (1), not those of the HXN (0x80, 0x81).
     */
    class Pl2303(address: Int, bcdUsb: Int = 0x110, bcdDevice: Int = 0x300) : SerialAdapter(address, 0x067B, 0x2303, 0,
        bcdUsb, bcdDevice, "PL2303 serial", usbInterface(0, 0xFF, 0, 0, interrupt(0x81, 10), bulk(0x02), bulk(0x83))) {
        private var coding = byteArrayOf(0x80.toByte(), 0x25, 0, 0, 0, 0, 8)
        /** The vendor registers by the address they are written at; r reads at r | 0x80 (0x0404 at 0x8484), other reads give 0. */
        val registers = ConcurrentHashMap<Int, Int>()
        override fun answer(type: Int, request: Int, value: Int, index: Int, data: ByteArray?): ByteArray? = when {
            (type == 0xC0 || type == 0x40) && request != 1 -> throw IllegalArgumentException("not a request of this chip")
            type == 0xC0 -> byteArrayOf((if (value and 0x80 != 0) registers[value and 0x7F7F] ?: 0 else 0).toByte())
            type == 0x40 -> null.also { registers[value] = index }
            type == 0xA1 && request == 0x21 -> coding
            type == 0x21 && request == 0x20 -> null.also { line = lineCoding(data!!); coding = data.copyOf() }
            else -> null
        }

        override fun fromHost(bytes: ByteArray) = bytes.asList().chunked(64).forEach { toHost(0x83, it.toByteArray()) }

        /** Raises or drops the input lines of the serial port. */
        fun modemLines(cts: Boolean, dsr: Boolean, cd: Boolean, ri: Boolean) {
            val state = (if (cd) 0x01 else 0) or (if (dsr) 0x02 else 0) or (if (ri) 0x08 else 0) or (if (cts) 0x80 else 0)
            toHost(0x81, byteArrayOf(0xA1.toByte(), 0x20, 0, 0, 0, 0, 2, 0, state.toByte(), 0))
        }
    }

    /** FTDI FT232R: SIO vendor requests; every IN packet starts with two status bytes. */
    class Ftdi(address: Int) : SerialAdapter(address, 0x0403, 0x6001, 0, 0x200, 0x600, "FT232R serial",
        usbInterface(0, 0xFF, 0xFF, 0xFF, bulk(0x81), bulk(0x02))) {
        private var baud = 9600
        private var format = "8N1"
        @Volatile private var modem = 0

        override fun answer(type: Int, request: Int, value: Int, index: Int, data: ByteArray?): ByteArray? {
            if (type == 0x40 && request == 3) {
                // Divisor: 14 integer bits, then a fraction code in bits 14-15 and index bit 0.
                val eighths = intArrayOf(0, 4, 2, 1, 3, 5, 6, 7)[(value shr 14) or ((index and 1) shl 2)]
                baud = 24000000 / ((value and 0x3FFF) * 8 + eighths)
            }
            if (type == 0x40 && request == 4) {
                format = "${value and 0xFF}${"NOEMS"[(value shr 8) and 7]}${listOf("1", "1.5", "2")[(value shr 11) and 3]}"
            }
            if (type == 0x40 && (request == 3 || request == 4)) line = "$baud $format"
            return null
        }

        private fun header() = byteArrayOf((modem or 0x01).toByte(), 0x60)

        override fun fromHost(bytes: ByteArray) = bytes.asList().chunked(62).forEach { toHost(0x81, header() + it.toByteArray()) }

        /** Raises or drops the input lines of the serial port. */
        fun modemLines(cts: Boolean, dsr: Boolean, cd: Boolean, ri: Boolean) {
            modem = (if (cts) 0x10 else 0) or (if (dsr) 0x20 else 0) or (if (ri) 0x40 else 0) or (if (cd) 0x80 else 0)
            toHost(0x81, header())
        }
    }

    /** A CDC-ACM device: a communication interface (line coding) and a data interface. */
    class CdcAcm(address: Int) : SerialAdapter(address, 0x1209, 0x0001, 2, 0x200, 0x100, "CDC serial",
        usbInterface(0, 2, 2, 1, interrupt(0x83, 8)), usbInterface(1, 10, 0, 0, bulk(0x81), bulk(0x02))) {
        override fun answer(type: Int, request: Int, value: Int, index: Int, data: ByteArray?): ByteArray? {
            if (type == 0x21 && request == 0x20) line = lineCoding(data!!)
            return null
        }

        override fun fromHost(bytes: ByteArray) = bytes.asList().chunked(64).forEach { toHost(0x81, it.toByteArray()) }
    }

    /** A receipt printer: [interfaceClass] 7 is the printer class, 0xFF a vendor-specific interface. */
    class Printer(address: Int, vid: Int = 0x04B8, pid: Int = 0x0202, interfaceClass: Int = 7) :
        Model(address, vid, pid, 0, 0x200, 0x100, "Stand-in", "Receipt printer", "PRN$address",
            usbInterface(0, interfaceClass, 1, 2, bulk(0x01), bulk(0x82))) {
        /** The real-time status byte (DLE EOT n); 0x12 is online with no error. */
        @Volatile var status = 0x12

        override fun fromHost(bytes: ByteArray) {
            for (i in 0 until bytes.size - 2) {
                if (bytes[i] == 0x10.toByte() && bytes[i + 1] == 0x04.toByte()) toHost(0x82, byteArrayOf(status.toByte()))
            }
        }
    }
}
