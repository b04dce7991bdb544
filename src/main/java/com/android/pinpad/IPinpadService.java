/*
 * Defines the binder contract for the pinpad service and marshals it on both sides.
 * Stub.asInterface gives callers either the in-process object or a Proxy. Each Proxy call writes
 * the interface token and arguments, sends a transaction code, and reads an exception marker
 * followed by the result. Stub.onTransact decodes the same layout, calls the concrete
 * implementation, and writes the reply. A process-wide default implementation, settable once,
 * answers calls the remote side reports as unhandled. Default returns 0 or null everywhere.
 */
package com.android.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPinpadService extends IInterface {
    public void turnOn() throws RemoteException;
    public int getStatus() throws RemoteException;
    public String getInformation() throws RemoteException;
    public ParcelFileDescriptor openDevice(ParcelFileDescriptor keepAlive) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements IPinpadService {
        /**
         * Every proxy call writes this as the interface token, and the server checks it with
         * enforceInterface before it runs a method.
         */
        private static final String DESCRIPTOR = "com.android.pinpad.IPinpadService";
        /**
         * FIRST_CALL_TRANSACTION is 1, so the codes run from 1 to 4 in declaration order; client
         * and server must use the same numbering.
         */
        static final int TRANSACTION_turnOn = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getStatus = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getInformation = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_openDevice = FIRST_CALL_TRANSACTION + 3;
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.android.pinpad.IPinpadService interface,
         * generating a proxy if needed.
         */
        public static IPinpadService asInterface(IBinder binder) {
            // A null binder gives null. A same-process binder that implements the interface is
            // returned as is, with no marshalling. Anything else is wrapped in a Proxy.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IPinpadService)) {
                return (IPinpadService) iin;
            }
            return new IPinpadService.Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Unknown codes fall through the switch to Binder's own handler after it.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's interface query with the descriptor, and no token
                    // check is done.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_turnOn: {
                    // enforceInterface is called before the method, so a call carrying a foreign
                    // token never reaches turnOn.
                    data.enforceInterface(DESCRIPTOR);
                    turnOn();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = getStatus();
                    reply.writeNoException();
                    // The exception marker comes before the value, matching the order the proxy
                    // reads them.
                    reply.writeInt(status);
                    return true;
                }
                case TRANSACTION_getInformation: {
                    data.enforceInterface(DESCRIPTOR);
                    String information = getInformation();
                    reply.writeNoException();
                    reply.writeString(information);
                    return true;
                }
                case TRANSACTION_openDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor keepAlive;
                    // A leading int of 0 stands for a null keepAlive, mirroring how the proxy
                    // writes the argument.
                    if ((0 != data.readInt())) {
                        keepAlive = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        keepAlive = null;
                    }
                    ParcelFileDescriptor _result = this.openDevice(keepAlive);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // With PARCELABLE_WRITE_RETURN_VALUE, the returned ParcelFileDescriptor
                        // closes itself once written, so the server's copy does not stay open.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side marshalling. Each call takes two Parcels from the pool and recycles both in
         * finally, including on the early return paths.
         */
        private static class Proxy implements IPinpadService {
            /**
             * Static, so one default is shared by every proxy in the process.
             */
            public static IPinpadService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return IPinpadService.Stub.DESCRIPTOR;
            }

            @Override
            public void turnOn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPinpadService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_turnOn, _data, _reply, 0);
                    // The default is used only when transact returns false, meaning the remote
                    // side did not handle the code, and a default is set. Otherwise readException
                    // rethrows any exception the server wrote.
                    if (!_status && IPinpadService.Stub.getDefaultImpl() != null) {
                        IPinpadService.Stub.getDefaultImpl().turnOn();
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(IPinpadService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_getStatus, _data, _reply, 0);
                    if (!_status && IPinpadService.Stub.getDefaultImpl() != null) {
                        // Returning from inside try still runs the finally block, so both parcels
                        // are recycled on this path as well.
                        return IPinpadService.Stub.getDefaultImpl().getStatus();
                    }
                    _reply.readException();
                    // The result is read only after readException, in the order onTransact writes
                    // it.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getInformation() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(IPinpadService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_getInformation, _data, _reply, 0);
                    if (!_status && IPinpadService.Stub.getDefaultImpl() != null) {
                        return IPinpadService.Stub.getDefaultImpl().getInformation();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ParcelFileDescriptor openDevice(ParcelFileDescriptor keepAlive) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(IPinpadService.Stub.DESCRIPTOR);
                    // Writes 1 followed by the descriptor, or a lone 0 for null, which is the
                    // scheme onTransact decodes.
                    if ((keepAlive != null)) {
                        _data.writeInt(1);
                        keepAlive.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(TRANSACTION_openDevice, _data, _reply, 0);
                    if (!_status && IPinpadService.Stub.getDefaultImpl() != null) {
                        return IPinpadService.Stub.getDefaultImpl().openDevice(keepAlive);
                    }
                    _reply.readException();
                    // A 0 flag means the server returned null, so no descriptor is read.
                    if (0 != _reply.readInt()) {
                        _result = ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The default can be set only once and only to a non-null value. Later attempts return
         * false and keep the first value.
         */
        public static boolean setDefaultImpl(IPinpadService impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IPinpadService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method returns 0, null or nothing without any IPC. It can be installed through
     * Stub.setDefaultImpl.
     */
    class Default implements IPinpadService {
        public void turnOn() throws RemoteException {}
        public int getStatus() throws RemoteException {
            return 0;
        }
        public String getInformation() throws RemoteException {
            return null;
        }
        public ParcelFileDescriptor openDevice(ParcelFileDescriptor keepAlive) throws RemoteException {
            return null;
        }
        public IBinder asBinder() {
            return null;
        }
    }
}
