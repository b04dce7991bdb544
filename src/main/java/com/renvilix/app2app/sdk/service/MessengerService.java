package com.renvilix.app2app.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.renvilix.app2app.sdk.App2AppReturnType;
import com.renvilix.app2app.sdk.HandshakeListener;
import com.renvilix.app2app.sdk.MessageConstants;
import com.renvilix.app2app.sdk.listener.App2AppEventListener;
import com.renvilix.app2app.sdk.request.App2AppRequest;

import org.json.JSONException;

/**
 * The app's end of the App2App link. App2AppService puts this class's name into the payment app's
 * launch intent; the payment app binds it and sends MSG_HANDSHAKE with its own Messenger as
 * replyTo, which completes the handshake. Each request then goes to that Messenger as MSG_REQUEST
 * carrying the request as JSON; the payment app answers with MSG_SUCCESS (JSON), MSG_ERROR or
 * MSG_INFO (App2AppReturnType code in arg1), which reach the event listener.
 */
public class MessengerService extends Service {
    public static final int MSG_HANDSHAKE = 1;
    public static final int MSG_REQUEST = 2;
    public static final int MSG_SUCCESS = 3;
    public static final int MSG_ERROR = 4;
    public static final int MSG_INFO = 5;

    private static volatile HandshakeListener handshakeListener;
    private static volatile App2AppEventListener eventListener;
    private static volatile Messenger client;
    private static volatile Messenger self;

    public static void setHandshakeListener(HandshakeListener listener) {
        handshakeListener = listener;
    }

    public static void setEventListener(App2AppEventListener listener) {
        eventListener = listener;
    }

    public static void onlyRegister(App2AppRequest request) throws RemoteException, JSONException {
        send(request);
    }

    public static void sendPayment(App2AppRequest request) throws RemoteException, JSONException {
        send(request);
    }

    public static void getLastTrx(App2AppRequest request) throws RemoteException, JSONException {
        send(request);
    }

    public static void gotoList(App2AppRequest request) throws RemoteException, JSONException {
        send(request);
    }

    public static void gotoManuelSettlement(App2AppRequest request) throws RemoteException, JSONException {
        send(request);
    }

    private static void send(App2AppRequest request) throws RemoteException {
        Message message = Message.obtain(null, MSG_REQUEST);
        Bundle data = new Bundle();
        data.putString(MessageConstants.REQUEST_KEY, new Gson().toJson(request));
        message.setData(data);
        message.replyTo = self;
        client.send(message);
    }

    private static boolean handle(Message message) {
        App2AppEventListener listener = eventListener;
        switch (message.what) {
            case MSG_HANDSHAKE:
                client = message.replyTo;
                if (handshakeListener != null) handshakeListener.onHandshakeComplete();
                return true;
            case MSG_SUCCESS:
                if (listener != null) listener.onSuccess(message.getData().getString(MessageConstants.RESPONSE_KEY));
                return true;
            case MSG_ERROR:
                if (listener != null) listener.onError(App2AppReturnType.fromCode(message.arg1));
                return true;
            case MSG_INFO:
                if (listener != null) listener.onInfo(App2AppReturnType.fromCode(message.arg1));
                return true;
            default:
                return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        self = new Messenger(new Handler(Looper.getMainLooper(), MessengerService::handle));
        return self.getBinder();
    }
}
