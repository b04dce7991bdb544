/*
 * Abstract serial-port driver built on UsbDeviceDriver. Subclasses supply RTS and DTR line
 * control, line framing and flow control, using the enums nested in the companion object.
 */
package com.alranix.barsy.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

abstract class UsbSerialDriver internal constructor (device: UsbDevice, connection: UsbDeviceConnection) : UsbDeviceDriver(device, connection){
    abstract fun getRTS(): Boolean
    abstract fun setRTS(value: Boolean)
    abstract fun getDTR(): Boolean
    abstract fun setDTR(value: Boolean)

    companion object {
        enum class DataBits {
            DATA_BITS_5,
            DATA_BITS_6,
            DATA_BITS_7,
            DATA_BITS_8
        }

        enum class StopBits {
            STOP_BITS_1,
            STOP_BITS_1_5,
            STOP_BITS_2
        }

        enum class Parity {
            PARITY_NONE,
            PARITY_ODD,
            PARITY_EVEN,
            PARITY_MARK,
            PARITY_SPACE
        }

        enum class FlowControl {
            FLOW_CONTROL_NONE,
            FLOW_CONTROL_RTS_CTS,
            FLOW_CONTROL_XON_XOFF
        }
    }

    /**
     * Read-only view of the device passed to the constructor.
     */
    val device: UsbDevice
        get() = mDevice
    /**
     * The defaults give 8 data bits, no parity and 1 stop bit, so only the baud rate must be
     * passed.
     */
    abstract fun setParameters(baudRate: Int, dataBits: DataBits = DataBits.DATA_BITS_8,
                               parity: Parity = Parity.PARITY_NONE,
                               stopBits: StopBits = StopBits.STOP_BITS_1)
    abstract fun setFlowControl(flowCtrl: FlowControl)
}
