package com.alranix.barsy.api

import android.os.RemoteException
import java.io.IOException
import javax.xml.parsers.ParserConfigurationException
import javax.xml.xpath.XPathExpressionException
import org.xml.sax.SAXException

interface EmbeddedDeviceDriver : BarsyManagedDeviceDriver {
    @get:Throws(
        RemoteException::class,
        IOException::class,
        ParserConfigurationException::class,
        XPathExpressionException::class,
        SAXException::class
    )
    /**
     * Takes no device id; the driver answers for the device in [device].
     */
    val deviceSerialNumber: String?

    val device: BarsyManagedDevice
}
