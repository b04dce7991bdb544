/*
 * Defines the binder contract for the fiscal service and marshals it on both sides. A client gets
 * a Proxy from Stub.asInterface. The Proxy writes the interface token and arguments into a Parcel,
 * sends it with a transaction code, then reads back an exception marker and the result. On the
 * server, Stub.onTransact checks the token, calls the concrete implementation, and writes the
 * reply in that same order. A process-wide default implementation, settable once, answers calls
 * the remote side reports as unhandled. Default returns 0 or null for every call.
 */
package com.android.fiscal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IFiscalService extends IInterface {
    void turnOn() throws RemoteException;

    int getStatus() throws RemoteException;

    String getInformation() throws RemoteException;

    ParcelFileDescriptor openDevice(ParcelFileDescriptor descriptor) throws RemoteException;

    abstract class Stub extends Binder implements IFiscalService {
        /**
         * The codes are fixed at 1 to 4, and IBinder.FIRST_CALL_TRANSACTION is 1, so they are the
         * first four user codes; client and server must agree on them.
         */
        static final int TRANSACTION_getInformation = 3;
        static final int TRANSACTION_getStatus = 2;
        static final int TRANSACTION_openDevice = 4;
        static final int TRANSACTION_turnOn = 1;
        /**
         * Every proxy call writes this as the interface token, and enforceInterface on the server
         * checks it, so a mismatch makes the server reject the call.
         */
        private static final String DESCRIPTOR = "com.android.fiscal.IFiscalService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object directly when the binder lives in this process and implements
         * the interface, which skips parceling. Otherwise it wraps the binder in a Proxy that
         * marshals every call. A null binder gives null.
         */
        public static IFiscalService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IFiscalService)) {
                return new Stub.Proxy(iBinder);
            }
            return (IFiscalService) localInterface;
        }

        /**
         * The default can be set only once and only to a non-null value. Later calls return false
         * and keep the first value.
         */
        public static boolean setDefaultImpl(IFiscalService iFiscalService) {
            if (Stub.Proxy.sDefaultImpl == null && iFiscalService != null) {
                Stub.Proxy.sDefaultImpl = iFiscalService;
                return true;
            }
            return false;
        }

        public static IFiscalService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Dispatches on the code through nested checks. Codes other than 1 to 4 and
         * INTERFACE_TRANSACTION go to Binder's own handler. Each branch writes the no-exception
         * marker before the result, so the proxy's readException runs before it reads the value.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_turnOn) {
                if (code != TRANSACTION_getStatus) {
                    if (code != TRANSACTION_getInformation) {
                        if (code != TRANSACTION_openDevice) {
                            if (code != INTERFACE_TRANSACTION) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            // Answers the framework's interface query with the descriptor string,
                            // without checking a token.
                            reply.writeString(DESCRIPTOR);
                            return true;
                        }
                        data.enforceInterface(DESCRIPTOR);
                        ParcelFileDescriptor descriptor;
                        // A leading int of 0 means a null descriptor, matching how the proxy
                        // writes the argument.
                        if (0 != data.readInt()) {
                            descriptor = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                        } else {
                            descriptor = null;
                        }
                        ParcelFileDescriptor result = this.openDevice(descriptor);
                        reply.writeNoException();
                        if (result != null) {
                            reply.writeInt(1);
                            // With PARCELABLE_WRITE_RETURN_VALUE, a ParcelFileDescriptor closes
                            // itself after it is written, so the server keeps no copy of the
                            // returned descriptor open.
                            result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }

                        return true;
                    }

                    data.enforceInterface(DESCRIPTOR);
                    String information = this.getInformation();
                    reply.writeNoException();
                    reply.writeString(information);
                    return true;
                }

                data.enforceInterface(DESCRIPTOR);
                int status = this.getStatus();
                reply.writeNoException();
                reply.writeInt(status);
                return true;
            }

            data.enforceInterface(DESCRIPTOR);
            this.turnOn();
            reply.writeNoException();
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side marshalling. Each call takes two Parcels from the pool and recycles both in
         * finally, even when an exception is thrown.
         */
        private static class Proxy implements IFiscalService {

            /**
             * Static, so one default is shared by every proxy in the process.
             */
            public static IFiscalService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void turnOn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default is set, does the call go to the default
                    // implementation. Otherwise readException rethrows any exception the server
                    // wrote into the reply.
                    if (mRemote.transact(TRANSACTION_turnOn, data, reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().turnOn();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int status;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getStatus, data, reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The int is read after the exception marker, in the same order onTransact
                        // writes them.
                        status = reply.readInt();
                    } else {
                        status = Stub.getDefaultImpl().getStatus();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return status;
            }

            public String getInformation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String information;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getInformation, data, reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        information = reply.readString();
                    } else {
                        information = Stub.getDefaultImpl().getInformation();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return information;
            }

            public ParcelFileDescriptor openDevice(ParcelFileDescriptor descriptor) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ParcelFileDescriptor result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (descriptor != null) {
                        data.writeInt(1);
                        // The argument is written as 1 followed by the descriptor, or as a lone 0
                        // for null, which is the scheme onTransact decodes.
                        descriptor.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (mRemote.transact(TRANSACTION_openDevice, data, reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // A 0 flag means the server returned null.
                        result = 0 == reply.readInt() ? null
                                : ParcelFileDescriptor.CREATOR.createFromParcel(reply);
                    } else {
                        result = Stub.getDefaultImpl().openDevice(descriptor);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }

    /**
     * Every method returns 0, null or nothing without any IPC. It can be installed with
     * Stub.setDefaultImpl.
     */
    class Default implements IFiscalService {
        public IBinder asBinder() {
            return null;
        }

        public String getInformation() throws RemoteException {
            return null;
        }

        public int getStatus() throws RemoteException {
            return 0;
        }

        public void turnOn() throws RemoteException {
        }

        public ParcelFileDescriptor openDevice(ParcelFileDescriptor descriptor) throws RemoteException {
            return null;
        }
    }
}
