package com.m4399.module_runtime.server.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import app.hook.ProcessRecord;

/**
 * A game process's answer to the core process's ProcessManager.
 */
public interface IProcessCallback extends IInterface {

    boolean isBackground() throws RemoteException;

    int getTaskId() throws RemoteException;

    void kill(ProcessRecord pr, boolean immediately) throws RemoteException;

    void finishAllActivity() throws RemoteException;

    abstract class Stub extends Binder implements IProcessCallback {
        private static final String DESCRIPTOR = "com.m4399.module_runtime.server.process.IProcessCallback";

        /**
         * Both ends of the binder must agree on these codes.
         */
        static final int TRANSACTION_isBackground = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getTaskId = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_kill = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_finishAllActivity = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IProcessCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IProcessCallback) {
                return (IProcessCallback) iin;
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
                case TRANSACTION_isBackground: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isBackground();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getTaskId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getTaskId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_kill: {
                    data.enforceInterface(DESCRIPTOR);
                    ProcessRecord _pr = data.readInt() != 0 ? ProcessRecord.CREATOR.createFromParcel(data) : null;
                    boolean _immediately = 0 != data.readInt();
                    kill(_pr, _immediately);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_finishAllActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    finishAllActivity();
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
        static class Proxy implements IProcessCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isBackground() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isBackground, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getTaskId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTaskId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void kill(ProcessRecord pr, boolean immediately) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (pr != null) {
                        data.writeInt(1);
                        pr.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(immediately ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_kill, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void finishAllActivity() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_finishAllActivity, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
