package com.m4399.module_runtime.server.app;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Maps a game's searchable activity to the stub activity that stands for it.
 */
public interface ISearchManager extends IInterface {

    ComponentName getSearchableInfo(ComponentName componentName) throws RemoteException;

    abstract class Stub extends Binder implements ISearchManager {
        private static final String DESCRIPTOR = "com.m4399.module_runtime.server.app.ISearchManager";

        /**
         * Both ends of the binder must agree on these codes.
         */
        static final int TRANSACTION_getSearchableInfo = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISearchManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISearchManager) {
                return (ISearchManager) iin;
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
                case TRANSACTION_getSearchableInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _componentName = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    ComponentName _result = getSearchableInfo(_componentName);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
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
        static class Proxy implements ISearchManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public ComponentName getSearchableInfo(ComponentName componentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getSearchableInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
