// Stand-in for the Sunmi printer library (com.sunmi.peripheral.printer): the bind callback.
package com.sunmi.peripheral.printer;

/**
 * Hears when the print service bound by {@link InnerPrinterManager#bindService} connects or goes.
 */
public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
