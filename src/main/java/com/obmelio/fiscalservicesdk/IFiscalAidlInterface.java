package com.obmelio.fiscalservicesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFiscalAidlInterface extends IInterface {

    String executeCommand(String commandData) throws RemoteException;

    public static abstract class Stub extends Binder implements IFiscalAidlInterface {
        static final int TRANSACTION_executeCommand = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final String DESCRIPTOR = "com.obmelio.fiscalservicesdk.IFiscalAidlInterface";

        public Stub()
        {
            //attachInterface(IInterface owner, String descriptor) : Association holder
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IFiscalAidlInterface interface,
         * generating a proxy if needed.
         */
        public static IFiscalAidlInterface asInterface(IBinder obj) {
            if ((obj == null))
            {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IFiscalAidlInterface)))
            {
                return ((IFiscalAidlInterface) iin);
            }

            return new IFiscalAidlInterface.Stub.Proxy(obj);
        }


        // IInterface indica que un objeto proporciona una función específica de interfaz IPC
        @Override
        public IBinder asBinder() {
            return this;
        }


        //Lado Stub
        // Esta función implica recibir la solicitud del proxy y llamar a un método real asociado.
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: //Es una constante de clase: 1598968902
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_executeCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    String commandData = data.readString();
                    String _result = this.executeCommand(commandData);
                    reply.writeNoException();
                    reply.writeString(_result);

                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }



        ///////////// LADO PROXY ////////////////
        private static class Proxy implements IFiscalAidlInterface {
            // Reference to BinderProxy
            private IBinder mRemote;

            // In case of using a default implementation
            public static IFiscalAidlInterface sDefaultImpl;

            Proxy(IBinder remote) {
                mRemote = remote;
            }


            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            // returns own interface descriptor
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String executeCommand(String commandData) throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // SOLO interface: Escribe el descriptor en la primera posicion
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // El comando a ejecutar
                    _data.writeString(commandData);

                    // Parametros: code, data, reply, flags
                    boolean _status = mRemote.transact(Stub.TRANSACTION_executeCommand, _data, _reply, 0);

                    // Uses the default implementation because the remote has failed
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().executeCommand(commandData);
                    }

                    _reply.readException();
                    _result = _reply.readString();

                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        public static boolean setDefaultImpl(IFiscalAidlInterface impl) {
            if (IFiscalAidlInterface.Stub.Proxy.sDefaultImpl == null) {
                if (impl != null) {
                    IFiscalAidlInterface.Stub.Proxy.sDefaultImpl = impl;
                    return true;
                }
                return false;
            }
            throw new IllegalStateException("setDefaultImpl() called twice");
        }


        public static IFiscalAidlInterface getDefaultImpl() {
            return IFiscalAidlInterface.Stub.Proxy.sDefaultImpl;
        }

    }


    // Default implementation for IFiscalAidlInterface.
    public static class Default implements IFiscalAidlInterface {
        @Override
        public String executeCommand(String commandData) throws RemoteException {
            return null;
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }


}
