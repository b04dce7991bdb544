package com.obmelio.fiscalservicesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Client of the fiscal app's service: binds to the service that answers {@link #ACTION} and passes
 * JSON-RPC command texts to its {@link IFiscalAidlInterface}.
 */
public class FiscalService {

    /** The action the fiscal app's service is found by (the interface's descriptor). */
    public static final String ACTION = "com.obmelio.fiscalservicesdk.IFiscalAidlInterface";

    private static FiscalService instance;

    private IFiscalAidlInterface mService;
    private OnBindListener mListener;

    private FiscalService() {
    }

    public static synchronized FiscalService getInstance() {
        if (instance == null) {
            instance = new FiscalService();
        }
        return instance;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (FiscalService.this) {
                mService = IFiscalAidlInterface.Stub.asInterface(binder);
                FiscalService.this.notifyAll();
            }
            if (mService != null && mListener != null) {
                mListener.onBindComplete();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (FiscalService.this) {
                mService = null;
            }
        }
    };

    /**
     * Binds to the fiscal app's service. Throws IllegalStateException when no installed app
     * offers it or the bind is refused; the listener hears when the service is connected.
     */
    public void bind(Context context, OnBindListener listener) {
        Intent intent = new Intent(ACTION);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("No fiscal service is installed");
        }
        intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        mListener = listener;
        if (!context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("The fiscal service refused the bind");
        }
    }

    /**
     * Sends one JSON-RPC request text and returns the reply text. Waits up to timeoutMs for the
     * service to be connected.
     */
    public String exchangeCommand(String json, long timeoutMs)
            throws RemoteException, InterruptedException, TimeoutException {
        IFiscalAidlInterface service;
        synchronized (this) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (mService == null && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            service = mService;
        }
        if (service == null) {
            throw new TimeoutException("The fiscal service is not connected");
        }
        return service.executeCommand(json);
    }
}
