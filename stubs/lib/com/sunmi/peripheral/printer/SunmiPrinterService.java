// Stand-in for the Sunmi printer library (com.sunmi.peripheral.printer): the built-in printer's
// service interface, in-process binders only.
package com.sunmi.peripheral.printer;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The print service bound by {@link InnerPrinterManager}; its binder carries this interface under
 * {@link #DESCRIPTOR}, which is also the action the service is found by.
 */
public interface SunmiPrinterService extends IInterface {
    String DESCRIPTOR = "com.sunmi.peripheral.printer.SunmiPrinterService";

    /** Told whether a call was carried out; may be null. */
    interface ResultCallback {
        void onResult(boolean done);
    }

    void printerInit(ResultCallback callback) throws RemoteException;

    void setFontName(String typeface, ResultCallback callback) throws RemoteException;

    void setFontSize(float fontSize, ResultCallback callback) throws RemoteException;

    void printText(String text, ResultCallback callback) throws RemoteException;

    String getPrinterSerialNo() throws RemoteException;

    /** The printer's model name; empty when the service has no printer. */
    String getPrinterModal() throws RemoteException;
}
