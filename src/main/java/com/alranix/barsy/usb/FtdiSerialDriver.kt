/*
 * Drives an FTDI USB serial chip on Android through one bulk IN endpoint, one bulk OUT endpoint
 * and vendor control transfers. probe accepts listed vendor/product pairs, opens the device, picks
 * the AM or BM baud-divisor encoding from bcdDevice and builds a driver on interface 0. open
 * merges optional parameters into cached settings, claims the interface, resets the chip and
 * queues the first bulk read. It then starts the request thread and pushes line settings, flow
 * control and DTR/RTS. Each received packet goes to dataReadLoop, which reports modem-status
 * changes and payload to the handler and then queues the next read.
 */
package com.alranix.barsy.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Log
import com.alranix.barsy.api.BarsyManagedDevice.Companion.barsyId
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.usb.UsbSerialDriver.Companion.DataBits
import com.alranix.barsy.usb.UsbSerialDriver.Companion.FlowControl
import com.alranix.barsy.usb.UsbSerialDriver.Companion.Parity
import com.alranix.barsy.usb.UsbSerialDriver.Companion.StopBits
import java.io.IOException

class FtdiSerialDriver private constructor(
    device: UsbDevice,
    private val mInterface: UsbInterface,
    private val mType: FTDI_TYPE,
    private val mPortIndex: Int,
    connection: UsbDeviceConnection
) : UsbSerialDriver(device, connection) {

    private val mIn: UsbEndpoint
    /**
     * Cached line levels; both start false, so open drives DTR and RTS low after the reset.
     */
    private var mDtr = false
    private var mRts = false
    private val mInReq = UsbRequest()

    /**
     * Default 9600 baud, 8 data bits, no parity, 1 stop bit; these remain for any key that open's
     * params leave out.
     */
    private var mBaudRate = 9600
    private var mDataBits: DataBits = DataBits.DATA_BITS_8
    private var mParity: Parity = Parity.PARITY_NONE
    private var mStopBits: StopBits = StopBits.STOP_BITS_1
    private var mFlowControl: FlowControl = FlowControl.FLOW_CONTROL_NONE

    /**
     * Starts at -1, which no masked status nibble can equal, so the first packet always produces a
     * statusChanged call.
     */
    private var mModemStatus = -1

    init {
        // The !! throws if interface 0 lacks a bulk IN or OUT endpoint; the constructor runs
        // inside probe's try, so such a device makes probe close the connection and return null.
        mIn = findEndpoint(mInterface) { (it.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_BULK && (it.direction == UsbConstants.USB_DIR_IN) }!!
        mOut = findEndpoint(mInterface) { (it.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_BULK && (it.direction == UsbConstants.USB_DIR_OUT) }!!
        // Binds the reusable request to the IN endpoint; open and dataReadLoop queue this same
        // request on every read.
        mInReq.initialize(mConnection, mIn);
    }

    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        // Example params: dataBits "7" becomes DATA_BITS_7, stopBits "1.5" becomes STOP_BITS_1_5
        // and parity "even" becomes PARITY_EVEN; a null result keeps the cached value.
        val bauds = parseParam(params, "bauds") { it.toInt() }
        val dataBits = parseParam(params, "dataBits") { DataBits.valueOf("DATA_BITS_$it") }
        val stopBits = parseParam(params, "stopBits") { StopBits.valueOf("STOP_BITS_${it.replace('.', '_')}") }
        val parity = parseParam(params, "parity") { Parity.valueOf("PARITY_${it.uppercase()}") }
        mBaudRate = bauds ?: mBaudRate
        mDataBits = dataBits ?: mDataBits
        mStopBits = stopBits ?: mStopBits
        mParity = parity ?: mParity
        Log.d(TAG, "Claiming data interface...")
        // Passing true forces the claim, detaching any kernel driver bound to the interface.
        if (!mConnection.claimInterface(mInterface, true))
            throw IOException("Could not claim interface")

        // Reset the chip before configuring it
        ftdi_command(SIO_RESET_REQUEST, SIO_RESET_SIO)

        // The first read is queued before the request thread starts and before configuration; its
        // callback hands the received bytes to dataReadLoop, which keeps reading going.
        queueReadRequest(mInReq) {
            dataReadLoop(this, handler, it)
        }

        startRequestThread()

        // Uses the merged fields; flow control is not taken from params, so it stays at its cached
        // value, FLOW_CONTROL_NONE on a fresh driver.
        setParameters(mBaudRate, mDataBits, mParity, mStopBits)
        setFlowControl(mFlowControl)
        setDtrRts()

    }

    override fun setParameters(
        baudRate: Int,
        dataBits: DataBits,
        parity: Parity,
        stopBits: StopBits
    ) {
        val dataBit = when (dataBits) {
            DataBits.DATA_BITS_5 -> 5
            DataBits.DATA_BITS_6 -> 6
            DataBits.DATA_BITS_7 -> 7
            DataBits.DATA_BITS_8 -> 8
        }
        val parityBit = when (parity) {
            Parity.PARITY_NONE -> 0
            Parity.PARITY_ODD -> 1
            Parity.PARITY_EVEN -> 2
            Parity.PARITY_MARK -> 3
            Parity.PARITY_SPACE -> 4
        }
        val stopBit  = when (stopBits) {
            StopBits.STOP_BITS_1 -> 0
            StopBits.STOP_BITS_1_5 -> 1
            StopBits.STOP_BITS_2 -> 2
        }
        // Data bits sit in the low byte, parity from bit 8 and stop bits from bit 11; for example
        // 8 data bits, even parity and 1 stop bit give 8 or (2 shl 8) = 0x0208.
        val value = dataBit or (parityBit shl 8) or (stopBit shl 11)
        ftdi_command(SIO_SET_DATA_REQUEST, value)

        // For 9600 baud both encoders give 0x4138: 24000000 / 9600 = 2500, 2500 shr 3 = 312 and
        // the remainder 4 sets 0x4000.
        val divisor = when (mType) {
            FTDI_TYPE.AM -> am_baud_to_divisor(baudRate)
            else -> bm_baud_to_divisor(baudRate)
        }
        Log.d(TAG, String.format("Baud rate $baudRate -> divisor %08x", divisor))
        // The low 16 bits of the divisor go in wValue; the high 16 bits are merged with the port
        // index in wIndex, which for 0x4138 and port 0 is 0.
        ftdi_command(SIO_SET_BAUD_RATE_REQUEST, divisor and 0xffff, (divisor shr 16 and 0xffff) or mPortIndex)

        mBaudRate = baudRate
        mDataBits = dataBits
        mParity = parity
        mStopBits = stopBits
    }

    override fun setFlowControl(flowCtrl: FlowControl) {
        // For XON/XOFF, wValue carries XOFF (19) in the high byte and XON (17) in the low byte,
        // 0x1311, while wIndex carries 0x0400 merged with the port index.
        val (value, index) = when (flowCtrl) {
            FlowControl.FLOW_CONTROL_NONE -> SIO_DISABLE_FLOW_CTRL to 0 // SIO_DISABLE_FLOW_CTRL
            FlowControl.FLOW_CONTROL_RTS_CTS ->  SIO_RTS_CTS_HS to 0 // SIO_RTS_CTS_HS
            FlowControl.FLOW_CONTROL_XON_XOFF -> SIO_XON_XOFF_HS to ((XOFF shl 8) or XON)  // SIO_XON_XOFF_HS
        }
        ftdi_command(SIO_SET_FLOW_CTRL_REQUEST, index, value or mPortIndex)
        mFlowControl = flowCtrl
    }


    /**
     * The base close runs first, then the interface is released and the connection closed, so the
     * driver cannot be reopened afterwards.
     */
    override fun close() {
        super.close()
        mConnection.releaseInterface(mInterface)
        mConnection.close()
    }

    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        return writeSync(mOut, buffer, timeoutMillis)
    }

    override fun getDTR(): Boolean {
        return mDtr
    }

    /**
     * Sends a control transfer only when the level changes, leaving the cache as the sole record
     * of the line state.
     */
    override fun setDTR(on: Boolean) {
        if (on != mDtr) {
            mDtr = on
            ftdi_command(SIO_MODEM_CTRL_REQUEST, if (on) SIO_SET_DTR_HIGH else SIO_SET_DTR_LOW)
        }
    }

    override fun getRTS(): Boolean {
        return mRts
    }

    override fun setRTS(on: Boolean) {
        if (on != mRts) {
            mRts = on
            ftdi_command(SIO_MODEM_CTRL_REQUEST, if (on) SIO_SET_RTS_HIGH else SIO_SET_RTS_LOW)
        }
    }

    private fun setDtrRts() {
        ftdi_command(SIO_MODEM_CTRL_REQUEST, if (mDtr) SIO_SET_DTR_HIGH else SIO_SET_DTR_LOW)
        ftdi_command(SIO_MODEM_CTRL_REQUEST, if (mRts) SIO_SET_RTS_HIGH else SIO_SET_RTS_LOW)
    }


    /**
     * Every chip command is a zero-length vendor OUT transfer; a negative result throws
     * RuntimeException, which propagates out of open and the setters.
     */
    private fun ftdi_command(request: Int, value: Int, index: Int = mPortIndex) {
        val sent = mConnection.controlTransfer(
            REQTYPE_HOST_TO_DEVICE, request, value,
            index, null, 0, CTRL_MSG_TIMEOUT)
        if (sent < 0)
            throw RuntimeException(String.format("FTDI request %02x [%04x:%04x] - failed: %d", request, value, index, sent))
    }

    companion object {

        private const val TAG = "FtdiSerialDriver"

        private const val FTDI_VENDOR_ID = 0x0403

        /**
         * probe checks for an exact vendor/product pair, so other FTDI product IDs are rejected.
         */
        val supportedDevices: Set<Pair<Int, Int>> = setOf(
            FTDI_VENDOR_ID to 0x6001, // FT232 USB UART
            FTDI_VENDOR_ID to 0x6014, // FT232H Single-Channel UART
            FTDI_VENDOR_ID to 0x6015, // FT231X USB UART
        )

        /**
         * Indexed by the low three bits of the 24 MHz divisor; the entry is shifted to bit 14 by
         * bm_baud_to_divisor.
         */
        private val divfrac = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)

        fun probe(d: UsbDevice, m: UsbManager): FtdiSerialDriver? {
            val vendId = d.vendorId
            val prodId = d.productId
            if (!supportedDevices.contains(vendId to prodId))
                return null

            if (d.interfaceCount < 1)
                return null

            val conn = m.openDevice(d) ?: return null

            try {
                val desc = UsbDeviceDriver.UsbDeviceDescriptor(conn.rawDescriptors)
                // bcdDevice below 0x0400 selects AM; for example 0x0600 selects BM.
                val type = if (desc.bcdDevice < 0x0400) FTDI_TYPE.AM else FTDI_TYPE.BM;
                Log.d(TAG, String.format("Device type ${type.name} (bcdDevice=%04x)", desc.bcdDevice));
                // Always drives interface 0 as port index 0.
                return FtdiSerialDriver(d, d.getInterface(0), type, 0, conn)
            } catch (e: Exception) {
                Log.e(TAG, "Probe failed", e)
                conn.close()
                return null
            }
        }

        private const val CTRL_MSG_TIMEOUT = 5000
        private const val REQTYPE_HOST_TO_DEVICE = 0x40
        private const val SIO_RESET_REQUEST = 0
        private const val SIO_RESET_SIO = 0
        private const val SIO_MODEM_CTRL_REQUEST = 1
        private const val SIO_SET_FLOW_CTRL_REQUEST = 2
        private const val SIO_SET_BAUD_RATE_REQUEST = 3
        private const val SIO_SET_DATA_REQUEST = 4
        /**
         * The low byte holds the new level and the high byte selects which line is written, so DTR
         * (0x0101 / 0x0100) and RTS (0x0202 / 0x0200) change independently.
         */
        private const val SIO_SET_DTR_HIGH = (1 or (1 shl 8))
        private const val SIO_SET_DTR_LOW = (0 or (1 shl 8))
        private const val SIO_SET_RTS_HIGH = (2 or (2 shl 8))
        private const val SIO_SET_RTS_LOW = (0 or (2 shl 8))
        private const val SIO_DISABLE_FLOW_CTRL = 0
        private const val SIO_RTS_CTS_HS = (0x1 shl 8)
        private const val SIO_XON_XOFF_HS = (0x4 shl 8)


        private const val STATUS_HEADER_SIZE = 2
        private const val STATUS_FLAG_CTS = 0x10
        private const val STATUS_FLAG_DSR = 0x20
        private const val STATUS_FLAG_CD = 0x80
        private const val STATUS_FLAG_RI = 0x40

        private const val XON = 17
        private const val XOFF = 19

        enum class FTDI_TYPE {
            AM,
            BM
        }

        private fun bm_baud_to_divisor(baud: Int): Int {
            if (baud <= 0) {
                throw IllegalArgumentException("Invalid baud rate: $baud")
            }
            // At 3000000 baud divisor24 is 8, giving 1, which returns 0; at 2000000 it is 12,
            // giving 1 or (1 shl 14) = 16385, which returns 1.
            val divisor24 = 24000000 / baud
            val divisor = ((divisor24 shr 3) or (divfrac[divisor24 and 0x7] shl 14))
            return when (divisor) {
                1 -> 0 // 1.0 encoded as fraction
                16385 -> 1 // 1.5 encoded as fraction
                else -> divisor
            }
        }

        private fun am_baud_to_divisor(baud: Int): Int {
            if (baud <= 0) {
                throw IllegalArgumentException("Invalid baud rate: $baud")
            }
            var divisor = 24000000 / baud
            // A remainder of 7 rounds up; for 1600000 baud 15 becomes 16, so the result is 2 with
            // no fraction bits.
            if ((divisor and 0x7) == 7) {
                // Round up to minimize error
                divisor++
            }
            var result = divisor shr 3
            divisor = divisor and 0x7
            // The fractional part of the divisor is encoded in the top two bits
            if (divisor == 1) {
                result = result or 0xC000
            } else if (divisor >= 4) {
                result = result or 0x4000
            } else if (divisor != 0) {
                result = result or 0x8000
            } else if (result == 1) {
                result = 0
            }
            return  result
        }

        private fun dataReadLoop(driver: FtdiSerialDriver, handler: BarsyManagedDeviceHandler, bs: ByteArray) {
            // Each packet starts with two status bytes, the first one carrying the modem status
            if (bs.size >= STATUS_HEADER_SIZE) {
                val c = bs[0].toInt()
                // Only the upper nibble is compared; for a first byte 0x30, CTS and DSR report
                // true while CD and RI report false.
                val ms = (c) and 0xF0
                if (ms != driver.mModemStatus) {
                    driver.mModemStatus = ms
                    // RTS and DTR come from the cached fields rather than the packet.
                    handler.statusChanged(
                        driver.mDevice.barsyId,
                        mapOf(
                            "RTS" to driver.mRts,
                            "CTS" to (c and STATUS_FLAG_CTS != 0),
                            "DTR" to driver.mDtr,
                            "DSR" to (c and STATUS_FLAG_DSR != 0),
                            "CD" to (c and STATUS_FLAG_CD != 0),
                            "RI" to (c and STATUS_FLAG_RI != 0)
                        )
                    )
                }
                // A two-byte packet carries only status and yields no dataReceived call.
                if (bs.size > STATUS_HEADER_SIZE) {
                    handler.dataReceived(
                        driver.mDevice.barsyId,
                        bs.copyOfRange(STATUS_HEADER_SIZE, bs.size)
                    )
                }
            }
            // Re-queued after every packet, even one shorter than the header; without this,
            // reading stops after the first packet.
            driver.queueReadRequest(driver.mInReq) {
                dataReadLoop(driver, handler, it)
            }
        }
    }
}
