// Stand-in for the Sunmi terminal's print service app: a SunmiPrinterService that keeps the text it
// prints, with the font set last; it reports a model and serial, so the app sees a printer.
package com.alranix.barsy.host

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.sunmi.peripheral.printer.SunmiPrinterService.ResultCallback

object SunmiPrintService : SunmiPrinterService {
    const val PACKAGE = "com.sunmi.printerservice"
    var model = "T2 inner printer"
    var serialNumber = "SM000001"
    /** Each text printed, with the font name and size it was printed in. */
    val printed: MutableList<Triple<String, String, Float>> = mutableListOf()
    private var fontName = "default"
    private var fontSize = 24f
    private val binder by lazy { Binder().apply { attachInterface(SunmiPrintService, SunmiPrinterService.DESCRIPTOR) } }

    /** Installs the app with its service; SunmiEmbeddedPrinter.initialize (App.onCreate) binds it. */
    fun install() {
        printed.clear()
        val component = ComponentName(PACKAGE, "$PACKAGE.PrinterService")
        OtherApps.installService(Intent(SunmiPrinterService.DESCRIPTOR).setComponent(component), component, binder)
    }

    override fun asBinder() = binder

    override fun printerInit(callback: ResultCallback?) {
        fontName = "default"
        fontSize = 24f
        callback?.onResult(true)
    }

    override fun setFontName(typeface: String, callback: ResultCallback?) {
        fontName = typeface
        callback?.onResult(true)
    }

    override fun setFontSize(fontSize: Float, callback: ResultCallback?) {
        this.fontSize = fontSize
        callback?.onResult(true)
    }

    override fun printText(text: String, callback: ResultCallback?) {
        printed.add(Triple(text, fontName, fontSize))
        callback?.onResult(true)
    }

    override fun getPrinterSerialNo() = serialNumber

    override fun getPrinterModal() = model
}
