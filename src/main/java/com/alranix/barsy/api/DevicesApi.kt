/*
 * Declares the device operations JavaScript can call: listing attached devices, reading a serial
 * number, connecting, sending data and registering attach, detach, data and status callbacks.
 * Every method is marked FULL_SYNC for the bridge, and devices are named by the id strings
 * BarsyManagedDevice builds.
 */
package com.alranix.barsy.api

import android.os.RemoteException
import com.alranix.barsy.bridge.CallType
import com.alranix.barsy.bridge.JSFunction1
import com.alranix.barsy.bridge.JSFunction2
import com.alranix.barsy.bridge.NativeCall
import java.io.IOException
import java.util.concurrent.ExecutionException
import javax.xml.parsers.ParserConfigurationException
import javax.xml.xpath.XPathExpressionException
import org.xml.sax.SAXException

/**
 * Interface accessible from JavaScript, used to deal with I/O devices handling
 */
interface DevicesApi {
    @NativeCall(CallType.FULL_SYNC)
    @Throws(RemoteException::class)
    fun getAttachedDevices(): Array<Map<String, String>>

    @NativeCall(CallType.FULL_SYNC)
    @Throws(
        RemoteException::class,
        IOException::class,
        ParserConfigurationException::class,
        XPathExpressionException::class,
        SAXException::class
    )
    /**
     * Its throws list matches that of EmbeddedDeviceDriver.deviceSerialNumber.
     */
    fun getDeviceSerialNumber(deviceId: String): String?

    @NativeCall(CallType.FULL_SYNC)
    @Throws(RemoteException::class, IOException::class)
    fun connectDevice(deviceId: String, params: Map<String, String>?)

    @NativeCall(CallType.FULL_SYNC)
    @Throws(
        RemoteException::class,
        IOException::class,
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InterruptedException::class,
        NoSuchMethodException::class,
        ExecutionException::class
    )
    /**
     * Its throws list matches BarsyManagedDeviceDriver.writeSync, but the payload arrives as the
     * String data64 rather than as bytes.
     */
    fun sendData(deviceId: String, data64: String)

    /**
     * Every callback is nullable; the two-argument ones take a device id first, like
     * BarsyManagedDeviceHandler's methods.
     */
    @NativeCall(CallType.FULL_SYNC)
    fun setEventHandlers(
            onDeviceAttached: JSFunction1<BarsyManagedDevice>?,
            onDeviceDetached: JSFunction1<String>?,
            onDataReceived: JSFunction2<String, String>?,
            onStatusChanged: JSFunction2<String, Map<String, Any?>>?
    )
}
