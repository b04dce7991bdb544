// Stand-in for the phone around the real App: installs the host stand-ins (the keystore, the
// Datecs terminal's services, the myPOS, Daisy and Sunmi apps, the USB devices, the bonded
// Bluetooth device) before App.onCreate sets up the embedded drivers, as a phone has them before
// the app starts. Like the phone, it runs the app's
// own ForegroundService: binding it yields the service's binder, and each start of it (not a bind)
// reaches onStartCommand (deliverServiceStarts). robolectric.properties names it.
package com.alranix.barsy.host

import android.content.ComponentName
import android.content.Intent
import com.alranix.barsy.pos.App
import com.alranix.barsy.pos.ForegroundService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StandInApp : App() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        DatecsServices.install()
        MyPosFiscalApp.install()
        MyPosPaymentApp.install()
        DaisyFiscalApp.install()
        SunmiPrintService.install()
        UsbDevices.install()
        BluetoothSpp.install()
        super.onCreate()
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, ForegroundService::class.java), foregroundService.get().onBind(null))
    }

    val foregroundService by lazy { Robolectric.buildService(ForegroundService::class.java).create() }

    /**
     * Hands each start of ForegroundService to its onStartCommand, as the system does. Robolectric
     * lists bindService intents with the starts; a bind reaches onBind alone, and the app's binds
     * carry no extras, while its starts carry the home page.
     */
    fun deliverServiceStarts() {
        val shadow = shadowOf(this)
        while (true) {
            val intent: Intent = shadow.peekNextStartedService() ?: return
            shadow.nextStartedService
            if (intent.component?.className == ForegroundService::class.java.name &&
                intent.hasExtra(ForegroundService.EXTRA_HOME_PAGE)) {
                foregroundService.withIntent(intent).startCommand(0, 1)
            }
        }
    }
}
