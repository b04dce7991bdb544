package com.android.pinpad;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.io.IOException;

/**
 * Client wrapper over the pinpad service, the pinpad's counterpart of FiscalManager. A manager is
 * returned even when no service is registered; its calls then report the same sentinels as a
 * remote failure (no information, no socket, status -1).
 */
public class PinpadManager {

    private static final String REMOTE_SERVICE_NAME = IPinpadService.class.getName();

    private final IPinpadService mService;

    private PinpadManager(Context context, IPinpadService service) {
        mService = service;
    }

    public static PinpadManager getInstance(Context context) {
        return new PinpadManager(context, IPinpadService.Stub.asInterface(
                ServiceManager.getService(REMOTE_SERVICE_NAME)));
    }

    public void turnOn() {
        try {
            if (mService != null) mService.turnOn();
        } catch (RemoteException ignored) {
        }
    }

    public int getStatus() {
        try {
            if (mService != null) return mService.getStatus();
        } catch (RemoteException ignored) {
        }
        return -1;
    }

    public Information getInformation() {
        try {
            return mService == null ? null : Information.parse(mService.getInformation());
        } catch (RemoteException ignored) {
            return null;
        }
    }

    /**
     * Same pipe exchange as FiscalManager.openDevice: the service gets the write end of our pipe
     * and returns the descriptor we write to.
     */
    public PinpadSocket openPinpad() {
        if (mService == null) return null;
        ParcelFileDescriptor[] descriptors;
        try {
            descriptors = ParcelFileDescriptor.createPipe();
        } catch (IOException ignored) {
            return null;
        }
        ParcelFileDescriptor out;
        try {
            out = mService.openDevice(descriptors[1]);
        } catch (RemoteException e) {
            out = null;
        }
        if (out == null) {
            try {
                descriptors[0].close();
                descriptors[1].close();
            } catch (IOException ignored) {
            }
            return null;
        }
        // The service got its own copy of the write end; ours is closed.
        try {
            descriptors[1].close();
        } catch (IOException ignored) {
        }
        return new PinpadSocket(descriptors[0], out);
    }
}
