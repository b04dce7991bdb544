// Stand-in for the Sunmi printer library (com.sunmi.peripheral.printer): binds the built-in
// printer's service.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binds the first service answering the descriptor action and hands the connected service to the
 * callback.
 */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the installed print service; false when there is none or the bind is refused.
     */
    public boolean bindService(Context context, InnerPrinterCallback callback) {
        Intent intent = new Intent(SunmiPrinterService.DESCRIPTOR);
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) {
            return false;
        }
        ServiceInfo info = found.get(0).serviceInfo;
        intent.setClassName(info.packageName, info.name);
        return context.getApplicationContext().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // In this stub only an in-process binder yields a service, so a remote binder
                // never reaches onConnected; the Sunmi library instead wraps remote binders in a
                // proxy.
                IInterface service = binder == null ? null : binder.queryLocalInterface(SunmiPrinterService.DESCRIPTOR);
                if (service instanceof SunmiPrinterService) {
                    callback.onConnected((SunmiPrinterService) service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                callback.onDisconnected();
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Whether the service drives a printer, i.e. reports a model.
     */
    public boolean hasPrinter(SunmiPrinterService service) {
        try {
            String model = service.getPrinterModal();
            return model != null && !model.isEmpty();
        } catch (RemoteException e) {
            return false;
        }
    }
}
