/*
 * Drives a USB CDC ACM serial device: it picks the read and write bulk endpoints from the data
 * interface, and sends line coding and modem-line state as class control transfers. open() claims
 * the interfaces, pushes the line settings, then starts a reader thread. That thread keeps
 * queueing one UsbRequest and passes each non-empty packet to the handler. close() stops that
 * thread through the shared mReadRequest and the mClosed flag before it releases the interfaces
 * and the connection. writeSync() sends outgoing data in blocking bulk transfers, cut into pieces
 * no larger than the write endpoint's packet size.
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
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Control and data may be the same interface when probe() found only one CDC class on the device.
 */
class CdcAcmSerialDriver private constructor(
    device: UsbDevice, private val mControlInterface: UsbInterface,
    private val mDataInterface: UsbInterface, connection: UsbDeviceConnection
) : UsbSerialDriver(device, connection) {

    private var mReadThread: Thread? = null
    /**
     * Volatile because the reader thread sets and clears it while close() cancels and closes it
     * from another thread.
     */
    @Volatile
    private var mReadRequest: UsbRequest? = null
    /**
     * Cached DTR and RTS levels; each setter sends both bits together, so the last value of the
     * other line is resent too.
     */
    private var mDtr = false
    private var mRts = false
    private var mReadEndpoint: UsbEndpoint? = null
    private var mWriteEndpoint: UsbEndpoint? = null

    init {
        // If endpoint 0 is IN, it is the read endpoint and endpoint 1 is the write endpoint.
        // Otherwise endpoint 0 writes, and endpoint 1, if present, reads; with a single OUT
        // endpoint no reader runs.
        if (mDataInterface.getEndpoint(0).direction == UsbConstants.USB_DIR_IN) {
            mReadEndpoint = mDataInterface.getEndpoint(0)
            mWriteEndpoint = mDataInterface.getEndpoint(1)
        } else {
            mReadEndpoint = if (mDataInterface.endpointCount > 1)
                mDataInterface.getEndpoint(1)
            else
                null
            mWriteEndpoint = mDataInterface.getEndpoint(0)
        }
    }

    @Throws(IOException::class)
    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        // The same params as the other serial drivers; an absent one takes 9600 8N1's part.
        val bauds = parseParam(params, "bauds") { it.toInt() } ?: 9600
        // For example "7" becomes DATA_BITS_7.
        val dataBits = parseParam(params, "dataBits") { DataBits.valueOf("DATA_BITS_$it") } ?: DataBits.DATA_BITS_8
        // The dot is replaced so that "1.5" resolves to STOP_BITS_1_5.
        val stopBits = parseParam(params, "stopBits") { StopBits.valueOf("STOP_BITS_${it.replace('.', '_')}") } ?: StopBits.STOP_BITS_1
        // Upper-casing lets "even" resolve to PARITY_EVEN.
        val parity = parseParam(params, "parity") { Parity.valueOf("PARITY_${it.uppercase()}") } ?: Parity.PARITY_NONE
        if (mDataInterface != mControlInterface) {
            Log.d(TAG, "Claiming control interface.")
            // Failing to claim a separate control interface is only logged, and the open carries
            // on with the data interface.
            if (!mConnection.claimInterface(mControlInterface, true)) {
                Log.e(TAG, "Could not claim control interface.")
            }
        }
        Log.d(TAG, "Claiming data interface.")
        if (!mConnection.claimInterface(mDataInterface, true)) {
            throw IOException("Could not claim data interface.")
        }
        // Line coding is sent after the claims and before reads begin.
        setParameters(bauds, dataBits, parity, stopBits)
        mReadThread = Thread {
            val endpoint = mReadEndpoint
            if (endpoint != null) {
                val request = UsbRequest()
                request.initialize(mConnection, endpoint)
                mReadRequest = request
                // One packet-sized buffer is reused for every request, so a completed read holds
                // at most maxPacketSize bytes.
                val buf = ByteBuffer.allocate(endpoint.maxPacketSize)
                while (!mClosed && !Thread.currentThread().isInterrupted) {
                    try {
                        val ok = request.queue(buf)
                        if (!ok) {
                            // request queue failed — brief sleep to avoid hot loop
                            Thread.sleep(100)
                            continue
                        }
                        // requestWait returns whichever request on this connection finished, so
                        // only a match with our own request is treated as data.
                        val finished = mConnection.requestWait()
                        if (finished == request) {
                            // The completed request leaves the buffer position at the byte count;
                            // flip, get and clear copy out exactly those bytes and reset the
                            // buffer for the next queue.
                            val len = buf.position()
                            if (len > 0) {
                                val data = ByteArray(len)
                                (buf as Buffer).flip()
                                buf.get(data)
                                (buf as Buffer).clear()
                                handler.dataReceived(
                                    mDevice.barsyId,
                                    data
                                )
                            }
                        }
                    } catch (e: InterruptedException) {
                        break
                    } catch (e: Exception) {
                        // Errors are logged and retried after a pause only while the driver is
                        // open; once closed, the loop condition ends the thread.
                        if (!mClosed) {
                            Log.e(TAG, "CDC read thread error", e)
                            try {
                                Thread.sleep(100)
                            } catch (ie: InterruptedException) {
                                break
                            }
                        }
                    }
                }
                // Clean up without throwing — request may already be closed by close()
                if (mReadRequest === request) {
                    try { request.close() } catch (e: Throwable) {}
                    mReadRequest = null
                }
            }
        }
        mReadThread!!.start()
    }

    /**
     * Class request to interface 0 with a 5000 ms timeout; a null buffer sends a zero-length data
     * stage.
     */
    private fun sendAcmControlMessage(request: Int, value: Int, buf: ByteArray?): Int {
        return mConnection.controlTransfer(
            USB_RT_ACM,
            request,
            value,
            0,
            buf,
            buf?.size ?: 0,
            5000
        )
    }

    override fun close() {
        super.close()
        // Stop the reader thread: cancel the in-flight request, interrupt the
        // thread, and wait for it to exit.
        val t = mReadThread
        mReadThread = null
        // Cancelling first lets a blocked requestWait return, so the thread can see the interrupt;
        // the join waits at most 500 ms, and the request is then closed whether or not the thread
        // has exited.
        try { mReadRequest?.cancel() } catch (e: Throwable) {}
        t?.interrupt()
        try { t?.join(500) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        try { mReadRequest?.close() } catch (e: Throwable) {}
        mReadRequest = null
        mConnection.releaseInterface(mControlInterface)
        mConnection.releaseInterface(mDataInterface)
        mConnection.close()
    }


    @Throws(IOException::class)
    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        var offset = 0
        // Example: 100 bytes with a 64-byte max packet go out as 64 then 36, and 100 is returned.
        while (offset < buffer.size) {
            var writeLength = buffer.size - offset
            writeLength =
                Math.min(writeLength, mWriteEndpoint!!.maxPacketSize)
            val amtWritten = mConnection.bulkTransfer(
                mWriteEndpoint,
                buffer,
                offset,
                writeLength,
                timeoutMillis
            )
            // A zero or negative transfer count aborts the whole write, even if earlier chunks
            // went out.
            if (amtWritten <= 0) {
                throw IOException(
                    "Error writing " + writeLength
                            + " bytes at offset " + offset + " length="
                            + buffer.size
                )
            }
            Log.d(
                TAG, "Wrote amt=" + amtWritten + " attempted="
                        + writeLength
            )
            offset += amtWritten
        }
        return offset
    }

    override fun setParameters(
        baudRate: Int,
        dataBits: DataBits, parity: Parity, stopBits: StopBits
    ) {
        val stopBitsByte: Byte = when (stopBits) {
            StopBits.STOP_BITS_1 -> 0
            StopBits.STOP_BITS_1_5 -> 1
            StopBits.STOP_BITS_2 -> 2
        }
        val parityByte: Byte = when (parity) {
            Parity.PARITY_NONE -> 0
            Parity.PARITY_ODD -> 1
            Parity.PARITY_EVEN -> 2
            Parity.PARITY_MARK -> 3
            Parity.PARITY_SPACE -> 4
        }
        val dataBitsByte: Byte = when (dataBits) {
            DataBits.DATA_BITS_5 -> 5
            DataBits.DATA_BITS_6 -> 6
            DataBits.DATA_BITS_7 -> 7
            DataBits.DATA_BITS_8 -> 8
        }
        // Appends the stop-bit, parity and data-bit codes after the converted baud rate, in the
        // CDC line-coding order; for 8N1 those three bytes are 0, 0, 8.
        val msg = (cpu_to_le32(baudRate) + stopBitsByte + parityByte + dataBitsByte)
        sendAcmControlMessage(SET_LINE_CODING, 0, msg)
    }

    override fun getDTR(): Boolean {
        return mDtr
    }

    override fun setDTR(value: Boolean) {
        mDtr = value
        setDtrRts()
    }

    override fun getRTS(): Boolean {
        return mRts
    }

    override fun setRTS(value: Boolean) {
        mRts = value
        setDtrRts()
    }

    private fun setDtrRts() {
        // RTS is bit 1 and DTR is bit 0, so both on gives 3 and DTR alone gives 1.
        val value = (if (mRts) 0x2 else 0x0) or if (mDtr) 0x1 else 0x0
        sendAcmControlMessage(SET_CONTROL_LINE_STATE, value, null)
    }

    override fun setFlowControl(flowCtrl: FlowControl) {
        // Not supported by this driver
    }


    companion object {
        private const val TAG = "CdcAcmSerialDriver"

        private const val USB_RECIP_INTERFACE = 0x01
        /**
         * Class request type with interface recipient, host to device.
         */
        private const val USB_RT_ACM = UsbConstants.USB_TYPE_CLASS or USB_RECIP_INTERFACE
        private const val SET_LINE_CODING = 0x20
        private const val GET_LINE_CODING = 0x21
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val SEND_BREAK = 0x23

        fun probe(d: UsbDevice, m: UsbManager): CdcAcmSerialDriver? {
            var dataIface = findUsbInterface(d, UsbConstants.USB_CLASS_CDC_DATA, null, null)
            var controlIface = findUsbInterface(d, UsbConstants.USB_CLASS_COMM, null, null)
            // A device with neither a CDC data nor a communications interface is not handled by
            // this driver.
            if (dataIface == null && controlIface == null) {
                return null
            }

            // When only one of the two classes exists, that interface serves as both control and
            // data.
            if (controlIface == null) {
                controlIface = dataIface
            } else if (dataIface == null) {
                dataIface = controlIface
            }

            return CdcAcmSerialDriver(d, controlIface!!, dataIface!!, m.openDevice(d))
        }
    }
}
