// Stand-in for the Datecs terminal's system services: the fiscal printer, the pinpad and the
// printer, registered with Robolectric's ShadowServiceManager. Each device reads what the app
// writes through its pipe: the fiscal printer and the pinpad answer each chunk with the same bytes
// (a loopback), the printer keeps what it is sent. As over binder, a service gets its own copy of
// the descriptor the app hands it. Their pipes need FifoPipeShadow.
package com.alranix.barsy.host

import android.content.Intent
import android.os.Binder
import android.os.ParcelFileDescriptor
import com.android.fiscal.IFiscalService
import com.android.pinpad.IPinpadService
import com.android.printer.IPrinterService
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowServiceManager

object DatecsServices {
    /** "firmware,version,serial,fiscal memory,cpu serial,flash id" */
    var fiscalInformation = "DP-150,1.0,DT000001,02000001,CPU0001,FL01"
    /** ";serial;cpu serial;capabilities;firmware;version;..." (the first field is unused) */
    var pinpadInformation = "0;PP000001;CPU0002;EMV;BluePad-50;1.0"

    lateinit var fiscal: Device
    lateinit var pinpad: Device
    lateinit var printer: Device

    /** Registers the three services, switched off; the app's drivers find them from App.onCreate on. */
    fun install() {
        fiscal = Device(echo = true)
        pinpad = Device(echo = true)
        printer = Device(echo = false)
        ShadowServiceManager.addBinderService(IFiscalService::class.java.name, IFiscalService::class.java,
            object : IFiscalService.Stub() {
                override fun turnOn() { fiscal.status = 1 }
                override fun getStatus() = fiscal.status
                override fun getInformation() = fiscalInformation
                override fun openDevice(descriptor: ParcelFileDescriptor) = fiscal.open(descriptor.dup())
            })
        ShadowServiceManager.addBinderService(IPinpadService::class.java.name, IPinpadService::class.java,
            object : IPinpadService.Stub() {
                override fun turnOn() { pinpad.status = 1 }
                override fun getStatus() = pinpad.status
                override fun getInformation() = pinpadInformation
                override fun openDevice(keepAlive: ParcelFileDescriptor) = pinpad.open(keepAlive.dup())
            })
        ShadowServiceManager.addBinderService(IPrinterService.DESCRIPTOR, IPrinterService::class.java,
            object : Binder(), IPrinterService {
                override fun asBinder() = this
                override fun openDevice(descriptor: ParcelFileDescriptor) = printer.open(descriptor.dup())
            })
    }

    /** The pinpad's LED changes: the system tells the apps by broadcast. */
    fun pinpadLed(state: Int) {
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent("android.intent.action.LED_STATE_CHANGED").putExtra("state", state))
    }

    class Device(private val echo: Boolean) {
        /** 0 off, 1 on. */
        @Volatile var status = 0
        /** Every byte the app has sent. */
        val received = ByteArrayOutputStream()
        /** How many times the app has opened the device. */
        @Volatile var opens = 0
        @Volatile private var output: OutputStream? = null

        /** Takes the app's write end and returns the one the app writes to. */
        fun open(replies: ParcelFileDescriptor): ParcelFileDescriptor {
            val pipe = ParcelFileDescriptor.createPipe()
            val output = ParcelFileDescriptor.AutoCloseOutputStream(replies).also { this.output = it }
            opens++
            Thread {
                ParcelFileDescriptor.AutoCloseInputStream(pipe[0]).use { input ->
                    val buffer = ByteArray(2048)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        synchronized(received) { received.write(buffer, 0, n) }
                        if (echo) output.apply { write(buffer, 0, n); flush() }
                    }
                }
                output.close()
            }.apply { isDaemon = true }.start()
            return pipe[1]
        }

        /** The service ends the stream it answers on, as when the device restarts. */
        fun drop() = output?.close()
    }
}
