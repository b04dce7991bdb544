package com.renvilix.app2app.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.renvilix.app2app.sdk.config.App2AppInfo;
import com.renvilix.app2app.sdk.listener.App2AppEventListener;
import com.renvilix.app2app.sdk.request.App2AppRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class App2AppService {

    private final Intent launchIntent;
    private static Context context;
    private MessengerDispatcher dispatcher;

    public App2AppService(Context context) {
        App2AppService.context = context;
        this.dispatcher = new MessengerDispatcher(context);

        PackageManager packageManager;
        try {
            // class and method names are encoded and resolved by reflection
            Method method = Class.forName(StringCipher.decodePair("",
                    (char) (KeyFc7d.seed() ^ 0xfc7d9bd), (char) (Key4cd0.seed() ^ 0x4cd01315)))
                    .getMethod(StringCipher.decodeTriple("",
                    (char) (Key5ed5.seed() ^ 0x5ed543b2), (char) (Key5ed5.seed() ^ 0x5ed54330),
                    (char) (KeyFc7d.seed() ^ 0xfc7d993)));
            packageManager = (PackageManager) method.invoke(context);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (Exception e) {
            throw rethrow(e);
        }
        this.launchIntent = packageManager.getLaunchIntentForPackage(App2AppInfo.getPaymentAppPackageName());

        try {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent.putExtra(StringCipher.decodeTriple("",
                    (char) (KeyFc7d.seed() ^ 0xfc7d9dd), (char) (Key4cd0.seed() ^ 0x4cd01382),
                    (char) (Key5ed5.seed() ^ 0x5ed5436d)), context.getPackageName())
                    .putExtra(StringCipher.decodePair("",
                    (char) (Key638f.seed() ^ 0x638fa927), (char) (Key5ed5.seed() ^ 0x5ed5436a)),
                    this.dispatcher.getServiceClassName())
                    .putExtra(StringCipher.decodeTriple("",
                    (char) (Key5ed5.seed() ^ 0x5ed54378), (char) (KeyFc7d.seed() ^ 0xfc7d9fe),
                    (char) (Key638f.seed() ^ 0x638fa9e0)), year2023.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getLastTxn(final App2AppRequest request, App2AppEventListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        if (PackageChecker.isAppInstalled(context)) {
            if (PackageChecker.isAppEnabled(context)) {
                context.startActivity(launchIntent);
                HandshakeListener handshakeListener = new HandshakeListener() {
                    @Override
                    public void onHandshakeComplete() {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatcher.fetchLastTransaction(request);
                            }
                        });
                    }
                };
                dispatcher.setHandshakeListener(handshakeListener);
                dispatcher.setEventListener(listener);
            } else {
                listener.onError(App2AppReturnType.CODE_503);
            }
        } else {
            listener.onError(App2AppReturnType.CODE_502);
        }
    }

    public void getOnlyRegister(final App2AppRequest request, App2AppEventListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        if (PackageChecker.isAppInstalled(context)) {
            if (PackageChecker.isAppEnabled(context)) {
                context.startActivity(launchIntent);
                HandshakeListener handshakeListener = new HandshakeListener() {
                    @Override
                    public void onHandshakeComplete() {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatcher.registerWithType(request);
                            }
                        });
                    }
                };
                dispatcher.setHandshakeListener(handshakeListener);
                dispatcher.setEventListener(listener);
            } else {
                listener.onError(App2AppReturnType.CODE_503);
            }
        } else {
            listener.onError(App2AppReturnType.CODE_502);
        }
    }

    public void getPayment(final App2AppRequest request, App2AppEventListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        if (PackageChecker.isAppInstalled(context)) {
            if (PackageChecker.isAppEnabled(context)) {
                context.startActivity(launchIntent);
                HandshakeListener handshakeListener = new HandshakeListener() {
                    @Override
                    public void onHandshakeComplete() {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatcher.sendPayment(request);
                            }
                        });
                    }
                };
                dispatcher.setHandshakeListener(handshakeListener);
                dispatcher.setEventListener(listener);
            } else {
                listener.onError(App2AppReturnType.CODE_503);
            }
        } else {
            listener.onError(App2AppReturnType.CODE_502);
        }
    }

    public void gotoList(final App2AppRequest request, App2AppEventListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        if (PackageChecker.isAppInstalled(context)) {
            if (PackageChecker.isAppEnabled(context)) {
                context.startActivity(launchIntent);
                HandshakeListener handshakeListener = new HandshakeListener() {
                    @Override
                    public void onHandshakeComplete() {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatcher.requestTransactionList(request);
                            }
                        });
                    }
                };
                dispatcher.setHandshakeListener(handshakeListener);
                dispatcher.setEventListener(listener);
            } else {
                listener.onError(App2AppReturnType.CODE_503);
            }
        } else {
            listener.onError(App2AppReturnType.CODE_502);
        }
    }

    public void gotoManuelSettlement(final App2AppRequest request, App2AppEventListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        if (PackageChecker.isAppInstalled(context)) {
            if (PackageChecker.isAppEnabled(context)) {
                context.startActivity(launchIntent);
                HandshakeListener handshakeListener = new HandshakeListener() {
                    @Override
                    public void onHandshakeComplete() {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatcher.requestManualSettlement(request);
                            }
                        });
                    }
                };
                dispatcher.setHandshakeListener(handshakeListener);
                dispatcher.setEventListener(listener);
            } else {
                listener.onError(App2AppReturnType.CODE_503);
            }
        } else {
            listener.onError(App2AppReturnType.CODE_502);
        }
    }


    public void sendMessage(final App2AppRequest request, App2AppEventListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        if (PackageChecker.isAppInstalled(context)) {
            if (PackageChecker.isAppEnabled(context)) {
                context.startActivity(launchIntent);
                HandshakeListener handshakeListener = new HandshakeListener() {
                    @Override
                    public void onHandshakeComplete() {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatcher.register(request);
                            }
                        });
                    }
                };
                dispatcher.setHandshakeListener(handshakeListener);
                dispatcher.setEventListener(listener);
            } else {
                listener.onError(App2AppReturnType.CODE_503);
            }
        } else {
            listener.onError(App2AppReturnType.CODE_502);
        }
    }

    // throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
