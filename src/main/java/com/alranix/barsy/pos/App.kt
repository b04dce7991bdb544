/*
 * Application subclass that, in onCreate and before any activity starts, initializes the embedded
 * Datecs, Sunmi and MyPos device drivers with the arguments shown.
 */
package com.alranix.barsy.pos

import android.app.Application
import com.alranix.barsy.embedded.DatecsEmbeddedFiscal
import com.alranix.barsy.embedded.DatecsEmbeddedPinpad
import com.alranix.barsy.embedded.DatecsEmbeddedPrinter
import com.alranix.barsy.embedded.MyPosEmbeddedFiscal
import com.alranix.barsy.embedded.MyPosEmbeddedSmart
import com.alranix.barsy.embedded.SunmiEmbeddedPrinter

open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        DatecsEmbeddedFiscal.initialize(1)
        DatecsEmbeddedPinpad.initialize(2)
        DatecsEmbeddedPrinter.initialize(3)

        SunmiEmbeddedPrinter.initialize(300, this)

        MyPosEmbeddedFiscal.initialize(this)
        MyPosEmbeddedSmart.initialize(this)
    }
}
