/*
 * Starts a separately installed payment app and passes requests to it through a
 * MessengerDispatcher. The constructor gets the PackageManager by reflection, builds the payment
 * app's launch intent once, and adds this app's package name, the dispatcher's service class name
 * and a SettingsHolder value as extras. Each public request method checks that the payment app is
 * installed and enabled, and reports CODE_502 or CODE_503 to the listener if not. Otherwise it
 * launches the intent and registers a handshake callback that later posts the matching dispatcher
 * call. The context is static, so every instance uses the context of the most recently constructed
 * one.
 */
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

    /**
     * Built once in the constructor and reused by every request method, so all requests launch the
     * same intent with the same extras.
     */
    private final Intent launchIntent;
    /**
     * Static and overwritten by each constructor call; the PackageChecker checks and startActivity
     * in every instance use whichever context was stored last.
     */
    private static Context context;
    /**
     * Owned by this instance; the request methods store their handshake and event listeners on it.
     */
    private MessengerDispatcher dispatcher;

    /**
     * Stores the context and creates the dispatcher before the intent is built, because the
     * intent's extras need the dispatcher's service class name.
     */
    public App2AppService(Context context) {
        App2AppService.context = context;
        this.dispatcher = new MessengerDispatcher(context);

        PackageManager packageManager;
        try {
            // class and method names are encoded and resolved by reflection
            Method method = Class.forName(StringDecoder.decodeString("",
                    (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d9bd), (char) (XorShift1024Random.getSeed() ^ 0x4cd01315)))
                    .getMethod(StringDecoder.decodeInterned("",
                    (char) (SplitMixRandom.getSeed() ^ 0x5ed543b2), (char) (SplitMixRandom.getSeed() ^ 0x5ed54330),
                    (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d993)));
            // The method is invoked on the context with no arguments, and its result is cast to
            // PackageManager.
            packageManager = (PackageManager) method.invoke(context);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the caller sees the exception the invoked method
            // actually threw, without it being declared here.
            throw rethrow(e.getCause());
        } catch (Exception e) {
            // Other reflection failures, such as a class or method that cannot be found, end the
            // constructor, so no instance is created.
            throw rethrow(e);
        }
        // The payment app's package name comes from App2AppInfo; getLaunchIntentForPackage returns
        // null when that package has no launchable activity.
        this.launchIntent = packageManager.getLaunchIntentForPackage(App2AppInfo.getPaymentAppPackageName());

        try {
            // NEW_TASK is needed to start an activity from a context that is not an Activity.
            // CLEAR_TASK clears any existing task of the payment app, so each request opens it
            // fresh.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // putExtra returns the same Intent, so the three extras are chained: the caller's
            // package name, the dispatcher's service class name and the SettingsHolder value.
            launchIntent.putExtra(StringDecoder.decodeInterned("",
                    (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d9dd), (char) (XorShift1024Random.getSeed() ^ 0x4cd01382),
                    (char) (SplitMixRandom.getSeed() ^ 0x5ed5436d)), context.getPackageName())
                    .putExtra(StringDecoder.decodeString("",
                    (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa927), (char) (SplitMixRandom.getSeed() ^ 0x5ed5436a)),
                    this.dispatcher.getServiceClassName())
                    .putExtra(StringDecoder.decodeInterned("",
                    (char) (SplitMixRandom.getSeed() ^ 0x5ed54378), (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d9fe),
                    (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa9e0)), SettingsHolder.getValue());
        } catch (Exception e) {
            // Any failure while adding flags or extras is only printed, and the constructor still
            // completes.
            e.printStackTrace();
        }
    }

    /**
     * Requests the last transaction. The request is not sent when the activity starts; it is sent
     * only after the dispatcher reports a completed handshake.
     */
    public void getLastTxn(final App2AppRequest request, App2AppEventListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        // The installed check runs first, so a missing app reports CODE_502 even though the
        // enabled check would also fail.
        if (PackageChecker.isAppInstalled(context)) {
            if (PackageChecker.isAppEnabled(context)) {
                // The launch happens before the listeners are stored on the dispatcher; the
                // request reaches the payment app only through the handshake callback below.
                context.startActivity(launchIntent);
                HandshakeListener handshakeListener = new HandshakeListener() {
                    @Override
                    public void onHandshakeComplete() {
                        // A new Handler binds to the Looper of the thread that runs the callback,
                        // and posting defers the dispatcher call until after onHandshakeComplete
                        // returns.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatcher.fetchLastTransaction(request);
                            }
                        });
                    }
                };
                // Each call replaces the dispatcher's handshake listener with one that sends this
                // request.
                dispatcher.setHandshakeListener(handshakeListener);
                // The same listener receives the dispatcher's events and the error codes reported
                // below.
                dispatcher.setEventListener(listener);
            } else {
                // Installed but disabled.
                listener.onError(App2AppReturnType.CODE_503);
            }
        } else {
            // Not installed.
            listener.onError(App2AppReturnType.CODE_502);
        }
    }

    /**
     * Same launch and handshake flow as getLastTxn, but after the handshake it calls
     * registerWithType.
     */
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

    /**
     * Same flow, sending the request as a payment through sendPayment.
     */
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

    /**
     * Same flow, asking for the transaction list through requestTransactionList.
     */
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

    /**
     * Same flow, asking for a manual settlement through requestManualSettlement.
     */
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


    /**
     * Same flow, but after the handshake the request is passed to the dispatcher's register
     * method.
     */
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
        // At a call written as "throw rethrow(...)", T is inferred as RuntimeException, so no
        // checked exception has to be declared. The cast is unchecked, so the original throwable
        // is thrown unchanged, and the return type lets callers write throw.
        throw (T) thrown;
    }

}
