/*
 * Exposes the binder service registered under IFiscalService's class name as blocking client
 * calls: turn the device on, read its status and information, and open a byte channel to it.
 * getInstance must succeed first, because every other method forwards to the one remote service it
 * captured. Each method turns a RemoteException into a sentinel result (nothing, -1 or null)
 * instead of throwing. openDevice joins a local pipe and a descriptor returned by the service into
 * a FiscalSocket.
 */
package com.android.fiscal;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.io.IOException;

public class FiscalManager {

    /**
     * The service is looked up by the interface's fully qualified name, so the server must
     * register under that same string.
     */
    private static final String REMOTE_SERVICE_NAME = IFiscalService.class.getName();

    public static final String ACTION_FISCAL_STATUS_CHANGED = "android.intent.action.FISCAL_STATUS_CHANGED";

    public static final String EXTRA_STATUS = "status";

    public static final int STATUS_OFF = 0;
    public static final int STATUS_ON = 1;

    private final IFiscalService mService;

    private FiscalManager(Context context, IFiscalService service) {
        mService = service;
    }

    /**
     * Returns null when no binder is registered under that name, because asInterface maps a null
     * binder to null.
     */
    public static FiscalManager getInstance(Context context) {
        IFiscalService service = IFiscalService.Stub.asInterface(
                ServiceManager.getService(REMOTE_SERVICE_NAME));
        if (service == null) {
            return null;
        }
        return new FiscalManager(context, service);
    }

    /**
     * Remote failures are dropped, so the caller cannot tell whether the request reached the
     * service.
     */
    public void turnOn() {
        try {
            mService.turnOn();
        } catch (RemoteException e) {
            // ignore;
        }
    }

    public int getStatus() {
        try {
            return mService.getStatus();
        } catch (RemoteException ignored) {
        }
        // -1 differs from STATUS_OFF and STATUS_ON and marks a failed remote call.
        return -1;
    }

    public Information getInformation() {
        String information;
        try {
            information = mService.getInformation();
        } catch (RemoteException ignored) {
            // A remote failure and a null string from the service both end as null, the second
            // through Information.parse.
            return null;
        }
        return Information.parse(information);
    }

    public FiscalSocket openDevice() {
        ParcelFileDescriptor[] descriptors;
        try {
            descriptors = ParcelFileDescriptor.createPipe();
        } catch (IOException ignored) {
            return null;
        }
        ParcelFileDescriptor out;
        // The write end goes to the service, which gets its own copy, so ours is closed after the
        // call. The read end becomes the socket's input, and the descriptor returned by the
        // service becomes its output.
        try {
            out = mService.openDevice(descriptors[1]);
        } catch (RemoteException e) {
            // The call failed before the service took the write end, so both pipe ends are closed
            // here to avoid leaking them.
            try {
                descriptors[0].close();
            } catch (IOException ignored) {
            }
            try {
                descriptors[1].close();
            } catch (IOException ignored) {
            }
            return null;
        }
        try {
            descriptors[1].close();
        } catch (IOException ignored) {
        }
        // A null reply means the service supplied no output channel, so the read end is closed and
        // null is returned. Otherwise the caller owns the new socket and must close it.
        if (out == null) {
            try {
                descriptors[0].close();
            } catch (IOException ignored) {
            }
            return null;
        }
        return new FiscalSocket(descriptors[0], out);
    }
}
