/*
 * Forwards app-to-app requests to one of two static service classes, MessengerService or
 * MessengerServiceCompat, chosen by a single static flag. Most request methods first stamp a
 * Command type on the request and then call the matching static method on the chosen service.
 * Because the listeners and the flag live in static state, every dispatcher instance shares them.
 * Checked RemoteException and JSONException from the services are rethrown unchecked, so callers
 * see a RuntimeException that wraps the cause.
 */
package com.renvilix.app2app.sdk;

import android.content.Context;
import android.os.RemoteException;

import com.renvilix.app2app.sdk.listener.App2AppEventListener;
import com.renvilix.app2app.sdk.request.App2AppRequest;
import com.renvilix.app2app.sdk.service.MessengerService;
import com.renvilix.app2app.sdk.service.MessengerServiceCompat;

import org.json.JSONException;

public class MessengerDispatcher
{
    private final Context context;
    /**
     * Static, so its value is shared by all instances and by every routing decision below.
     */
    private static  boolean useCompat = false;

    public MessengerDispatcher(Context context) {
        // Each construction resets the shared flag, affecting dispatchers already created.
        useCompat = false;
        this.context = context;
    }

    public void setHandshakeListener(HandshakeListener listener)
    {
        // The listener is stored statically on the service class, so it replaces any listener set
        // through another dispatcher.
        if (useCompat)
            MessengerServiceCompat.setHandshakeListener(listener);
        else
            MessengerService.setHandshakeListener(listener);
    }

    public void setEventListener(App2AppEventListener listener)
    {
        if (useCompat)
            MessengerServiceCompat.setEventListener(listener);
        else
            MessengerService.setEventListener(listener);
    }

    /**
     * Returns the canonical name of whichever service class the flag currently selects, so it
     * changes if the flag changes.
     */
    public String getServiceClassName()
    {
        return (useCompat ? MessengerServiceCompat.class : MessengerService.class).getCanonicalName();
    }

    /**
     * Registers the request exactly as given and does not set a message type, unlike
     * registerWithType.
     */
    public void register(App2AppRequest req)
    {
        try
        {
            if (useCompat)
                MessengerServiceCompat.onlyRegister(req);
            else
                MessengerService.onlyRegister(req);
        }
        catch (RemoteException | JSONException exception)
        {
            // The original exception is kept as the cause, so callers can unwrap it.
            throw new RuntimeException(exception);
        }
    }

    public void registerWithType(App2AppRequest req)
    {
        // The type is written into the caller's request object before sending, so that object
        // stays marked REGISTER afterwards.
        req.setMessageType(Command.REGISTER);
        try
        {
            if (useCompat)
                MessengerServiceCompat.onlyRegister(req);
            else
                MessengerService.onlyRegister(req);
        }
        catch (RemoteException | JSONException exception)
        {
            throw new RuntimeException(exception);
        }
    }

    public void sendPayment(App2AppRequest req)
    {
        // As with the other senders, the request object is changed in place, and the type stays
        // set even if the send then throws.
        req.setMessageType(Command.PAYMENT);
        try
        {
            if (useCompat)
                MessengerServiceCompat.sendPayment(req);
            else
                MessengerService.sendPayment(req);
        }
        catch (RemoteException | JSONException exception)
        {
            throw new RuntimeException(exception);
        }
    }

    public void fetchLastTransaction(App2AppRequest req)
    {
        // Marks the request as LAST_TRANSACTION and then routes it to getLastTrx.
        req.setMessageType(Command.LAST_TRANSACTION);
        try
        {
            if (useCompat)
                MessengerServiceCompat.getLastTrx(req);
            else
                MessengerService.getLastTrx(req);
        }
        catch (RemoteException | JSONException exception)
        {
            throw new RuntimeException(exception);
        }
    }

    public void requestTransactionList(App2AppRequest req)
    {
        req.setMessageType(Command.TRANSACTION_LIST);
        try
        {
            if (useCompat)
                MessengerServiceCompat.gotoList(req);
            else
                MessengerService.gotoList(req);
        }
        catch (RemoteException | JSONException exception)
        {
            throw new RuntimeException(exception);
        }
    }

    public void requestManualSettlement(App2AppRequest req)
    {
        // Marks the request as MANUAL_SETTLEMENT before routing it to gotoManuelSettlement.
        req.setMessageType(Command.MANUAL_SETTLEMENT);
        try
        {
            if (useCompat)
                MessengerServiceCompat.gotoManuelSettlement(req);
            else
                MessengerService.gotoManuelSettlement(req);
        }
        catch (RemoteException | JSONException exception)
        {
            throw new RuntimeException(exception);
        }
    }
}
