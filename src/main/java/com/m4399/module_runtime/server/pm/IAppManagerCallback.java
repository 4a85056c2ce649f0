package com.m4399.module_runtime.server.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told by IAppManager when a game is installed or uninstalled.
 */
public interface IAppManagerCallback extends IInterface {

    void onInstall(String pkg) throws RemoteException;

    void onUninstall(String pkg) throws RemoteException;

    abstract class Stub extends Binder implements IAppManagerCallback {
        private static final String DESCRIPTOR = "com.m4399.module_runtime.server.pm.IAppManagerCallback";

        /**
         * Both ends of the binder must agree on these codes.
         */
        static final int TRANSACTION_onInstall = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onUninstall = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAppManagerCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppManagerCallback) {
                return (IAppManagerCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onInstall: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    onInstall(_pkg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUninstall: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    onUninstall(_pkg);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Writes the token and arguments in the order onTransact reads them back.
         */
        static class Proxy implements IAppManagerCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onInstall(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(Stub.TRANSACTION_onInstall, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onUninstall(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(Stub.TRANSACTION_onUninstall, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
