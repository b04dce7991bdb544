/*
 * Drives a USB serial adapter of the PL2303 family through Android's USB host API. probe matches
 * the vendor/product pair, opens the device, classifies the chip variant from its descriptors,
 * runs a vendor-register setup sequence and builds the driver, whose init finds the bulk in, bulk
 * out and interrupt status endpoints. open then claims the interface, queues endless reads on the
 * data and status endpoints that forward bytes and modem-line changes to the handler, starts the
 * request thread and only then pushes control lines and line settings to the chip. Line settings,
 * DTR/RTS and flow control are cached in fields and changed through pl2303_set_termios and
 * pl2303_set_control_lines, which throw RuntimeException when a control transfer returns an
 * unexpected length.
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

/**
 * Instances come only from probe, which passes the detected variant and the quirk flags combined
 * from the device id and the variant table.
 */
class PL2303SerialDriver private constructor(device: UsbDevice, private val mType: PL2303_TYPE, private val quirks: Int, connection: UsbDeviceConnection):
    UsbSerialDriver(device, connection) {

    /**
     * Cached DTR (bit 0) and RTS (bit 1) output state. It starts with both off and changes only
     * after a SET_CONTROL_REQUEST succeeds, so getters and the status map report what was last
     * sent, not what the chip reads back.
     */
    private var mLineControl = 0
    private val mStatusReq = UsbRequest()
    private val mInReq = UsbRequest()

    /**
     * Cached line settings, used as defaults by open and pl2303_open; pl2303_set_termios updates
     * them only when it actually sends a new line coding.
     */
    private var mBaudRate = 9600
    private var mDataBits = DataBits.DATA_BITS_8
    private var mParity = Parity.PARITY_NONE
    private var mStopBits = StopBits.STOP_BITS_1
    private var mFlowControl = FlowControl.FLOW_CONTROL_NONE

    /**
     * Set in init from interface 0 of configuration 0: bulk in for data, interrupt in for modem
     * status.
     */
    private val mInterface: UsbInterface
    private val mIn: UsbEndpoint
    private var mStatusIn: UsbEndpoint

    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        // Each text value is mapped onto an enum constant name: stopBits "1.5" becomes
        // STOP_BITS_1_5, parity "even" becomes PARITY_EVEN, dataBits "7" becomes DATA_BITS_7.
        val bauds: Int? = parseParam(params, "bauds") { it.toInt() }
        val dBits: DataBits? = parseParam(params, "dataBits") { DataBits.valueOf("DATA_BITS_${it}") }
        val sBits: StopBits? = parseParam(params, "stopBits") { StopBits.valueOf("STOP_BITS_${it.replace('.', '_')}") }
        val pBits: Parity? = parseParam(params, "parity") { Parity.valueOf("PARITY_${it.uppercase()}") }

        // A missing or unparsed parameter yields null here, so the cached value (9600 8N1 on first
        // open) stays in force.
        mBaudRate = bauds ?: mBaudRate
        mDataBits = dBits ?: mDataBits
        mStopBits = sBits ?: mStopBits
        mParity = pBits ?: mParity

        Log.d(TAG, "Claiming data interface...")

        // The true argument lets Android detach a kernel driver holding the interface; the
        // interface must be claimed before any read is queued on it.
        if (!mConnection.claimInterface(mInterface, true)) {
            throw IOException("Could not claim  interface")
        }

        // Each completion callback queues the same request again, so both endpoints keep being
        // read after this single start.
        queueReadRequest(mStatusReq) { statusReadLoop(this, handler, it) }
        queueReadRequest(mInReq) { dataReadLoop(handler, this, it) }

        startRequestThread()

        // Chip configuration comes last, after the reads are queued and the request thread is
        // running.
        pl2303_open()
    }

    override fun setParameters(
        baudRate: Int,
        dataBits: DataBits,
        parity: Parity,
        stopBits: StopBits
    ) {
        // The current flow control mode is passed along so it is re-applied together with the new
        // line settings.
        pl2303_set_termios(baudRate, dataBits, parity, stopBits, mFlowControl)
    }

    override fun setFlowControl(flowCtrl: FlowControl) {
        // Line settings are resent from the cache; pl2303_set_termios skips the line-coding
        // transfer when the chip already reports these values.
        pl2303_set_termios(mBaudRate, mDataBits, mParity, mStopBits, flowCtrl)
    }

    override fun close() {
        // The superclass close runs first, then the interface is released and the connection
        // closed.
        super.close()

        mConnection.releaseInterface(mInterface)
        mConnection.close()
    }

    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        return writeSync(mOut, buffer, timeoutMillis)
    }

    override fun getDTR(): Boolean {
        return mLineControl.and(CONTROL_DTR) != 0
    }

    override fun setDTR(on: Boolean) {
        var ctrl = mLineControl

        // Only the DTR bit is touched, so RTS keeps its state: with mLineControl 0x03, turning DTR
        // off gives 0x02.
        ctrl = if (on) (ctrl or CONTROL_DTR) else (ctrl and CONTROL_DTR.inv())

        // No transfer is sent when the bit is already in the wanted state; the cache is written
        // only after the transfer succeeds, so a thrown failure leaves it unchanged.
        if (ctrl != mLineControl) {
            pl2303_set_control_lines(ctrl)
            mLineControl = ctrl
        }
    }

    override fun getRTS(): Boolean {
        return mLineControl.and(CONTROL_RTS) != 0
    }

    override fun setRTS(on: Boolean) {
      var ctrl = mLineControl

      // Same as setDTR but on bit 1: with mLineControl 0x01, turning RTS on gives 0x03.
      ctrl = if (on) (ctrl or CONTROL_RTS) else (ctrl and CONTROL_RTS.inv())

      if (ctrl != mLineControl) {
        pl2303_set_control_lines(ctrl)
        mLineControl = ctrl
      }
    }

    private fun pl2303_open() {
        // Legacy-quirk chips get a standard CLEAR_FEATURE(ENDPOINT_HALT) on both bulk endpoints
        // instead of the vendor register writes.
        if ((quirks and PL2303_QUIRK_LEGACY) != 0) {
            mConnection.controlTransfer(UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_STANDARD or USB_RECIP_ENDPOINT, USB_REQ_CLEAR_FEATURE,
                USB_ENDPOINT_HALT, mOut.address, null, 0, CTRL_MSG_TIMEOUT)

            mConnection.controlTransfer(UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_STANDARD or USB_RECIP_ENDPOINT, USB_REQ_CLEAR_FEATURE,
                USB_ENDPOINT_HALT, mIn.address, null, 0, CTRL_MSG_TIMEOUT)
        } else {
            if (mType == PL2303_TYPE.HXN) {
                // Writes both pipe bits, 0x02 or 0x01 = 0x03, to the HXN reset register.
                pl2303_vendor_write(mConnection, mType, PL2303_HXN_RESET_REG, PL2303_HXN_RESET_UPSTREAM_PIPE or PL2303_HXN_RESET_DOWNSTREAM_PIPE)
            } else { // HX, HXD, TA and TB
                pl2303_vendor_write(mConnection, mType, 8, 0)
                pl2303_vendor_write(mConnection, mType, 9, 0)
            }
        }

        // Sends the cached control lines, both off on a first open, before the line settings,
        // which may then raise them when the chip's rate was 0.
        pl2303_set_control_lines(mLineControl)
        pl2303_set_termios(mBaudRate, mDataBits, mParity, mStopBits, mFlowControl)
    }

    /**
     * Reads the chip's current line coding, writes a new one only if something differs, adjusts
     * DTR/RTS around a zero baud rate and then programs the flow-control register for the chip
     * variant.
     */
    private fun pl2303_set_termios(
        baudRate: Int,
        dataBits: DataBits,
        parity: Parity,
        stopBits: StopBits,
        flowCtrl: FlowControl
    ) {
        val buffer = ByteArray(7)
        // Standard CDC GET_LINE_CODING: 7 bytes holding a 4-byte rate, then the stop-bits index,
        // parity index and data-bit count.
        val ret = mConnection.controlTransfer(GET_LINE_REQUEST_TYPE, GET_LINE_REQUEST, 0, 0, buffer, 7, CTRL_MSG_TIMEOUT)

        if (ret != 7) {
            throw RuntimeException(String.format("GET_LINE_REQUEST - failed: %d", ret))
        }

        val curBaudRate: Int = le32_to_cpu(buffer.take(4).toByteArray())
        val curStopBitsIdx: Int = buffer[4].toInt()
        val curParityIdx: Int = buffer[5].toInt()
        val curDataBits: Int = buffer[6].toInt()

        // These indices follow the CDC line-coding encoding, so they can be compared directly with
        // the bytes just read.
        val stopBitsIdx = when (stopBits) {
            StopBits.STOP_BITS_1 -> 0
            StopBits.STOP_BITS_1_5 -> 1
            StopBits.STOP_BITS_2 -> 2
        }
        val parityIdx = when (parity) {
            Parity.PARITY_NONE -> 0
            Parity.PARITY_ODD -> 1
            Parity.PARITY_EVEN -> 2
            Parity.PARITY_MARK -> 3
            Parity.PARITY_SPACE -> 4
        }
        val dataBitsNum = when (dataBits) {
            DataBits.DATA_BITS_5 -> 5
            DataBits.DATA_BITS_6 -> 6
            DataBits.DATA_BITS_7 -> 7
            DataBits.DATA_BITS_8 -> 8
        }

        if (baudRate != curBaudRate || stopBitsIdx != curStopBitsIdx ||
            parityIdx != curParityIdx || dataBitsNum != curDataBits) {
            // For 9600 8N1 this builds the 4 rate bytes from cpu_to_le32(9600) followed by 0, 0
            // and 8, seven bytes in all.
            val newValues = cpu_to_le32(baudRate) +
                stopBitsIdx.toByte() + parityIdx.toByte() + dataBitsNum.toByte()

            val len = mConnection.controlTransfer(SET_LINE_REQUEST_TYPE, SET_LINE_REQUEST,
                0, 0, newValues, 7, CTRL_MSG_TIMEOUT)

            if (len != 7) {
                throw RuntimeException(String.format("SET_LINE_REQUEST - failed: %d", len))
            }

            // The cache is updated only after the chip accepted the new coding.
            mBaudRate = baudRate
            mDataBits = dataBits
            mParity = parity
            mStopBits = stopBits
        }

        val oldMctrl = mLineControl
        // A rate of 0 drops both lines, and leaving a rate of 0 raises them: with oldMctrl 0x03
        // and baudRate 0 the result is 0x00; with curBaudRate 0, oldMctrl 0x00 and baudRate 9600
        // it is 0x03.
        var newMctrl: Int = when {
            baudRate == 0 -> oldMctrl and (CONTROL_DTR or CONTROL_RTS).inv()
            curBaudRate == 0 -> oldMctrl or (CONTROL_DTR or CONTROL_RTS)
            else -> oldMctrl
        }

        if (newMctrl != oldMctrl) {
            pl2303_set_control_lines(newMctrl)
            mLineControl = newMctrl
        }

        // Non-HXN chips keep flow control in the upper nibble of register 0 (mask 0xf0): 0x60 for
        // RTS/CTS (0x40 on legacy chips), 0xc0 for XON/XOFF, 0 for none; HXN chips use register
        // 0x0a under mask 0x1c.
        if (flowCtrl == FlowControl.FLOW_CONTROL_RTS_CTS) {
            if ((quirks and PL2303_QUIRK_LEGACY) != 0) {
                pl2303_update_reg(0, PL2303_FLOWCTRL_MASK, 0x40)
            } else if (mType == PL2303_TYPE.HXN) {
                pl2303_update_reg(PL2303_HXN_FLOWCTRL_REG, PL2303_HXN_FLOWCTRL_MASK, PL2303_HXN_FLOWCTRL_RTS_CTS)
            } else {
                pl2303_update_reg(0, PL2303_FLOWCTRL_MASK, 0x60)
            }
        } else if (flowCtrl == FlowControl.FLOW_CONTROL_XON_XOFF) {
            if (mType == PL2303_TYPE.HXN) {
                pl2303_update_reg(PL2303_HXN_FLOWCTRL_REG, PL2303_HXN_FLOWCTRL_MASK, PL2303_HXN_FLOWCTRL_XON_XOFF)
            } else {
                pl2303_update_reg(0, PL2303_FLOWCTRL_MASK, 0xc0)
            }
        } else if (flowCtrl == FlowControl.FLOW_CONTROL_NONE) {
            if (mType == PL2303_TYPE.HXN) {
                pl2303_update_reg(PL2303_HXN_FLOWCTRL_REG, PL2303_HXN_FLOWCTRL_MASK, PL2303_HXN_FLOWCTRL_NONE)
            } else {
                pl2303_update_reg(0, PL2303_FLOWCTRL_MASK, 0)
            }
        }

        mFlowControl = flowCtrl
    }

    /**
     * Read-modify-write of one vendor register: only bits in mask are replaced. Example with reg
     * 0, mask 0xf0, value 0x60 and a read byte of 0x35: (0x35 and 0x0f) or 0x60 = 0x65 is written
     * back.
     */
    private fun pl2303_update_reg(reg: Int, mask: Int, value: Int) {
        val buf = ByteArray(1)

        // Non-HXN chips read a register at its address with bit 0x80 set but write it at the plain
        // address; HXN chips use the same address both ways.
        pl2303_vendor_read(mConnection, mType,
            if (mType == PL2303_TYPE.HXN) reg else (reg or 0x80), buf)

        // The byte is masked to 0..255 first so a negative signed byte does not spread sign bits
        // into the result.
        val tmp = (((buf[0].toInt() and 0xFF) and mask.inv()) or (value and mask))

        pl2303_vendor_write(mConnection, mType, reg, tmp)
    }

    private fun pl2303_set_control_lines(value: Int) {
        Log.d(TAG, String.format("set control lines - %02x", value))

        // value carries DTR in bit 0 and RTS in bit 1. For example, both on sends 0x03.
        val rc = mConnection.controlTransfer(SET_CONTROL_REQUEST_TYPE, SET_CONTROL_REQUEST, value, 0,
            null, 0, CTRL_MSG_TIMEOUT)

        // A request with no data stage returns 0 on success; any other value, including a negative
        // error, throws.
        if (rc != 0) {
            throw RuntimeException(String.format("SET_CONTROL_REQUEST - failed: %d", rc))
        }
    }

    /**
     * Runs after mStatusReq and mInReq are created, since they are declared above; a missing
     * endpoint makes !! throw, which probe catches and turns into a null result.
     */
    init {
        mInterface = device.getConfiguration(0).getInterface(0)
        mIn = findEndpoint(mInterface) {
            (it.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                it.direction == UsbConstants.USB_DIR_IN
        }!!
        mOut = findEndpoint(mInterface) {
            (it.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                it.direction == UsbConstants.USB_DIR_OUT
        }!!
        mStatusIn = findEndpoint(mInterface) {
            (it.attributes and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_INT &&
                it.direction == UsbConstants.USB_DIR_IN
        }!!

        // Binds each request to its endpoint so open can queue them.
        mStatusReq.initialize(mConnection, mStatusIn)
        mInReq.initialize(mConnection, mIn)
    }

    companion object {
        private const val TAG = "PL2303SerialDriver"

        /**
         * Vendor request codes differ by variant: HXN chips use 0x81/0x80 for read/write, the
         * others 0x01 for both.
         */
        private const val VENDOR_READ_REQUEST_TYPE = 0xc0
        private const val VENDOR_WRITE_REQUEST_TYPE = 0x40

        private const val VENDOR_READ_REQUEST = 0x01
        private const val VENDOR_WRITE_REQUEST = 0x01

        private const val VENDOR_READ_NREQUEST = 0x81
        private const val VENDOR_WRITE_NREQUEST = 0x80

        private const val USB_RECIP_ENDPOINT = 2

        private const val USB_REQ_CLEAR_FEATURE = 0x01
        private const val USB_ENDPOINT_HALT = 0x00

        /**
         * Standard CDC class requests: GET_LINE_CODING, SET_LINE_CODING and
         * SET_CONTROL_LINE_STATE.
         */
        private const val GET_LINE_REQUEST_TYPE = 0xa1
        private const val GET_LINE_REQUEST = 0x21
        private const val SET_LINE_REQUEST_TYPE = 0x21
        private const val SET_LINE_REQUEST = 0x20
        private const val SET_CONTROL_REQUEST_TYPE = 0x21
        private const val SET_CONTROL_REQUEST = 0x22
        private const val CONTROL_DTR = 0x01
        private const val CONTROL_RTS = 0x02

        /**
         * Bit masks applied to byte 8 of the interrupt status packet in statusReadLoop.
         */
        private const val STATUS_FLAG_CTS = 0x80
        private const val STATUS_FLAG_DSR = 0x02
        private const val STATUS_FLAG_RI = 0x08
        private const val STATUS_FLAG_CD = 0x01

        private const val PL2303_FLOWCTRL_MASK = 0xf0
        private const val PL2303_HXN_RESET_REG = 7
        private const val PL2303_HXN_RESET_UPSTREAM_PIPE = 0x02
        private const val PL2303_HXN_RESET_DOWNSTREAM_PIPE = 0x01
        private const val PL2303_HXN_FLOWCTRL_REG = 0x0a
        private const val PL2303_HXN_FLOWCTRL_MASK = 0x1c
        private const val PL2303_HXN_FLOWCTRL_RTS_CTS = 0x18
        private const val PL2303_HXN_FLOWCTRL_XON_XOFF = 0x0c
        private const val PL2303_HXN_FLOWCTRL_NONE = 0x1c

        private const val PL2303_VENDOR_ID = 0x067b
        private const val ATEN_VENDOR_ID = 0x0557
        private const val ATEN_PRODUCT_ID = 0x2008

        /**
         * Timeout in milliseconds for every control transfer.
         */
        private const val CTRL_MSG_TIMEOUT = 100

        /* Device quirks */
        private const val PL2303_QUIRK_UART_STATE_IDX0 = 0x0000001
        private const val PL2303_QUIRK_LEGACY = 0x0000002
        private const val PL2303_QUIRK_ENDPOINT_HACK = 0x0000004

        private const val PL2303_READ_TYPE_HX_STATUS = 0x8080

        private enum class PL2303_TYPE {
            H,
            HX,
            TA,
            TB,
            HXD,
            HXN
        }

        private data class PL2303_TYPE_DATA(val name: String, val max_baud_rate: Int, val quirks: Int = 0,
                                            val no_autoxonxoff: Boolean = false,
                                            val alt_divisors: Boolean = false,
                                            val no_divisors: Boolean = false)

        /**
         * Per-variant data; probe uses the name for logging and the quirks, which H sets to
         * PL2303_QUIRK_LEGACY.
         */
        private val pl2303_type_data = mapOf(
            PL2303_TYPE.H to PL2303_TYPE_DATA("H", 1228800, PL2303_QUIRK_LEGACY,
                true, false, false),
            PL2303_TYPE.HX to PL2303_TYPE_DATA("HX", 6000000, 0,
                false, false, false),
            PL2303_TYPE.TA to PL2303_TYPE_DATA("TA", 6000000, 0,
                false, true, false),
            PL2303_TYPE.TB to PL2303_TYPE_DATA("TB", 12000000, 0,
                false, true, false),
            PL2303_TYPE.HXD to PL2303_TYPE_DATA("HXD", 12000000, 0,
                false, false, false),
            PL2303_TYPE.HXN to PL2303_TYPE_DATA("G", 12000000, 0,
                false, false, true))

        /**
         * Reads exactly one byte from the register address given as wValue into buf[0]; any other
         * length throws.
         */
        private fun pl2303_vendor_read(c: UsbDeviceConnection, t: PL2303_TYPE, value: Int, buf: ByteArray) {
            val ret = c.controlTransfer(
                UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_VENDOR, if (t == PL2303_TYPE.HXN)
                    VENDOR_READ_NREQUEST else VENDOR_READ_REQUEST, value, 0, buf, 1, CTRL_MSG_TIMEOUT)

            if (ret != 1) {
                throw RuntimeException(String.format("failed to read [%04x]: %d", value, ret))
            }

            Log.d(TAG, String.format("[%04x] = %02x", value, buf[0]))
        }

        /**
         * The register address goes in wValue and the data byte in wIndex, with no data stage, so
         * success returns 0.
         */
        private fun pl2303_vendor_write(c: UsbDeviceConnection, t: PL2303_TYPE, value: Int, index: Int) {
            val ret = c.controlTransfer(
                UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_VENDOR, if (t == PL2303_TYPE.HXN)
                    VENDOR_WRITE_NREQUEST else VENDOR_WRITE_REQUEST, value, index,null, 0, CTRL_MSG_TIMEOUT)

            if (ret != 0) {
                throw RuntimeException(String.format("failed to write [%04x]: %d", value, ret))
            }
        }

        /**
         * True only when the transfer reads its 1 byte. Any other result, including -1, gives
         * false.
         */
        private fun pl2303_supports_hx_status(c: UsbDeviceConnection): Boolean {
            // Always uses the non-HXN read request code, because it runs during detection before
            // the variant is known.
            return c.controlTransfer(
                UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_VENDOR, VENDOR_READ_REQUEST,
                PL2303_READ_TYPE_HX_STATUS, 0, ByteArray(1), 1, CTRL_MSG_TIMEOUT) == 1
        }

        /**
         * Classifies the chip from the device class, bMaxPacketSize0, bcdUSB and bcdDevice.
         * Example: bcdUSB 0x200 with bcdDevice 0x300 gives TA when the status read succeeds and
         * HXN otherwise; an unlisted bcdUSB or bcdDevice returns null.
         */
        private fun pl2303_detect_type(d: UsbDevice, c: UsbDeviceConnection): PL2303_TYPE? {
            val desc = UsbDeviceDriver.UsbDeviceDescriptor(c.rawDescriptors)

            if (d.deviceClass == UsbConstants.USB_CLASS_COMM) {
                return PL2303_TYPE.H
            } else if (desc.bMaxPacketSize0 != 0x40) {
                if (d.deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE || d.deviceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                    return PL2303_TYPE.H
                } else {
                    return PL2303_TYPE.H
                }
            } else {
                // Only 64-byte-control-packet devices reach here; USB 1.x descriptors give HX, or
                // HXD for bcdDevice 0x400.
                when (desc.bcdUSB) {
                    0x101,
                    0x110 -> {
                        when (desc.bcdDevice) {
                            0x300 -> return PL2303_TYPE.HX
                            0x400 -> return PL2303_TYPE.HXD
                            else -> return PL2303_TYPE.HX
                        }
                    }
                    0x200 -> {
                        when (desc.bcdDevice) {
                            0x100, 0x105 -> return PL2303_TYPE.HXN
                            0x300 -> {
                                if (pl2303_supports_hx_status(c)) {
                                    return PL2303_TYPE.TA
                                } else {
                                    return PL2303_TYPE.HXN
                                }
                            }
                            0x305, 0x400, 0x405 -> return PL2303_TYPE.HXN
                            0x500 -> {
                                if (pl2303_supports_hx_status(c)) {
                                    return PL2303_TYPE.TB
                                } else {
                                    return PL2303_TYPE.HXN
                                }
                            }
                            0x505, 0x600, 0x605, 0x700, 0x705 -> return PL2303_TYPE.HXN
                            else -> return null
                        }
                    }
                    else -> return null
                }
            }
        }

        /**
         * Keys are (vendorId, productId); the value holds quirk flags added to those of the
         * detected variant.
         */
        val supportedDevices = mapOf(
            Pair(PL2303_VENDOR_ID, 0x2303) to PL2303_QUIRK_ENDPOINT_HACK,
            Pair(PL2303_VENDOR_ID, 0x2304) to 0,
            Pair(PL2303_VENDOR_ID, 0x23a3) to 0,
            Pair(PL2303_VENDOR_ID, 0x23b3) to 0,
            Pair(PL2303_VENDOR_ID, 0x23c3) to 0,
            Pair(PL2303_VENDOR_ID, 0x23d3) to 0,
            Pair(PL2303_VENDOR_ID, 0x23e3) to 0,
            Pair(PL2303_VENDOR_ID, 0x23f3) to 0,
            Pair(ATEN_VENDOR_ID, ATEN_PRODUCT_ID) to PL2303_QUIRK_ENDPOINT_HACK)

        fun probe(d: UsbDevice, m: UsbManager): PL2303SerialDriver? {
            // Unlisted devices return null before the device is opened.
            val idQuirks = supportedDevices[Pair(d.vendorId, d.productId)] ?: return null
            val c = m.openDevice(d)

            try {
                // A null connection makes !! throw inside the try, so it also ends in a null
                // result.
                val type = pl2303_detect_type(d, c!!) ?: throw IOException("Unknown PL2303 type")
                // Example: an H chip with product 0x2303 gets PL2303_QUIRK_ENDPOINT_HACK +
                // PL2303_QUIRK_LEGACY = 0x6.
                val quirks = idQuirks + (pl2303_type_data[type]?.quirks ?: 0)

                Log.d(TAG, "Device type ${pl2303_type_data[type]!!.name}")

                val buf = ByteArray(1)

                // HXN chips skip this fixed register sequence; for the others the last write to
                // register 2 depends on the legacy quirk.
                if (type != PL2303_TYPE.HXN) {
                    pl2303_vendor_read(c, type, 0x8484, buf)
                    pl2303_vendor_write(c, type, 0x0404, 0)
                    pl2303_vendor_read(c, type, 0x8484, buf)
                    pl2303_vendor_read(c, type, 0x8383, buf)
                    pl2303_vendor_read(c, type, 0x8484, buf)
                    pl2303_vendor_write(c, type, 0x0404, 1)
                    pl2303_vendor_read(c, type, 0x8484, buf)
                    pl2303_vendor_read(c, type, 0x8383, buf)
                    pl2303_vendor_write(c, type, 0, 1)
                    pl2303_vendor_write(c, type, 1, 0)

                    if ((quirks and PL2303_QUIRK_LEGACY) != 0) {
                        pl2303_vendor_write(c, type, 2, 0x24)
                    } else {
                        pl2303_vendor_write(c, type, 2, 0x44)
                    }
                }

                return PL2303SerialDriver(d, type, quirks, c)
            } catch (e: Exception) {
                c?.close()
                return null
            }
        }

        /**
         * Handles one completed interrupt transfer and always queues the next, whether or not the
         * packet was usable.
         */
        private fun statusReadLoop(
            driver: PL2303SerialDriver,
            handler: BarsyManagedDeviceHandler,
            bs: ByteArray
        ) {
            // Only a 10-byte packet starting with 0xA1 is decoded; others are dropped.
            if (bs.size == 10) {
                if (bs[0] == 0xA1.toByte()) {
                    val map: MutableMap<String, Boolean?> = mutableMapOf()
                    val byte = bs[8].toInt()

                    // RTS and DTR come from the driver's cached output state, while CTS, DSR, CD
                    // and RI come from the status byte.
                    map["RTS"] = (driver.mLineControl and CONTROL_RTS) != 0
                    map["CTS"] = (byte and STATUS_FLAG_CTS) != 0
                    map["DTR"] = (driver.mLineControl and CONTROL_DTR) != 0
                    map["DSR"] = (byte and STATUS_FLAG_DSR) != 0
                    map["CD"] = (byte and STATUS_FLAG_CD) != 0
                    map["RI"] = (byte and STATUS_FLAG_RI) != 0

                    handler.statusChanged(driver.mDevice.barsyId, map)
                }
            }

            driver.queueReadRequest(driver.mStatusReq) { statusReadLoop(driver, handler, it) }
        }

        /**
         * Passes each completed bulk read to the handler, then queues the same request again so
         * reading continues.
         */
        private fun dataReadLoop(
            handler: BarsyManagedDeviceHandler,
            driver: PL2303SerialDriver,
            bs: ByteArray
        ) {
            handler.dataReceived(driver.mDevice.barsyId, bs)
            driver.queueReadRequest(driver.mInReq) { dataReadLoop(handler, driver, it) }
        }
    }
}
