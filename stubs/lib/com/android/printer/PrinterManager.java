// Stand-in for the Datecs terminal's printer library (com.android.printer): the client of the
// printer system service.
package com.android.printer;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.io.IOException;

/**
 * Finds the printer service in the service manager and opens its byte stream.
 */
public class PrinterManager {
    private final IPrinterService mService;

    private PrinterManager(IPrinterService service) {
        mService = service;
    }

    /**
     * Null when no printer service is registered.
     */
    public static PrinterManager getInstance(Context context) {
        IBinder binder = ServiceManager.getService(IPrinterService.DESCRIPTOR);
        IInterface service = binder == null ? null : binder.queryLocalInterface(IPrinterService.DESCRIPTOR);
        return service instanceof IPrinterService ? new PrinterManager((IPrinterService) service) : null;
    }

    /**
     * Null when the pipe cannot be made or the service refuses.
     */
    public PrinterSocket openPrinter() {
        ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            return null;
        }
        ParcelFileDescriptor out;
        try {
            out = mService.openDevice(pipe[1]);
        } catch (RemoteException e) {
            out = null;
        }
        if (out == null) {
            try {
                pipe[0].close();
                pipe[1].close();
            } catch (IOException ignored) {
            }
            return null;
        }
        // The service got its own copy of the write end; ours is closed.
        try {
            pipe[1].close();
        } catch (IOException ignored) {
        }
        return new PrinterSocket(pipe[0], out);
    }
}
