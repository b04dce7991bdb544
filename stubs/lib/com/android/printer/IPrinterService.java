// Stand-in for the Datecs terminal's printer library (com.android.printer): the printer system
// service's interface, in-process binders only.
package com.android.printer;

import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * The printer system service, registered with the service manager under this interface's name.
 */
public interface IPrinterService extends IInterface {
    String DESCRIPTOR = "com.android.printer.IPrinterService";

    /**
     * Takes the write end of the caller's pipe, where the printer's replies go, and returns the
     * descriptor the caller writes the printer's input to.
     */
    ParcelFileDescriptor openDevice(ParcelFileDescriptor descriptor) throws RemoteException;
}
