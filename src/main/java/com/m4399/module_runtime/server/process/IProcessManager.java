package com.m4399.module_runtime.server.process;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import app.hook.ProcessRecord;

/**
 * The core process's record of the stub processes that games run in.
 */
public interface IProcessManager extends IInterface {

    void attachApp(String stubProcessName, String pkg, String processName) throws RemoteException;

    void attachProcess(int pid, String stubProcessName, IProcessCallback callback) throws RemoteException;

    ProcessRecord getCachedProcess(String pkg, String processName) throws RemoteException;

    ProcessRecord getRunningProcess(String pkg, String processName) throws RemoteException;

    boolean isRunning(String pkg, String processName) throws RemoteException;

    void registerProcessCallback(IProcessCallback callback) throws RemoteException;

    void startProcess(String pkg) throws RemoteException;

    void startProcessWithBundle(String pkg, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IProcessManager {
        private static final String DESCRIPTOR = "com.m4399.module_runtime.server.process.IProcessManager";

        /**
         * Both ends of the binder must agree on these codes.
         */
        static final int TRANSACTION_attachApp = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_attachProcess = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCachedProcess = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getRunningProcess = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerProcessCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_startProcess = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_startProcessWithBundle = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IProcessManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IProcessManager) {
                return (IProcessManager) iin;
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
                case TRANSACTION_attachApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _stubProcessName = data.readString();
                    String _pkg = data.readString();
                    String _processName = data.readString();
                    attachApp(_stubProcessName, _pkg, _processName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_attachProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    int _pid = data.readInt();
                    String _stubProcessName = data.readString();
                    IProcessCallback _callback = IProcessCallback.Stub.asInterface(data.readStrongBinder());
                    attachProcess(_pid, _stubProcessName, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCachedProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    String _processName = data.readString();
                    ProcessRecord _result = getCachedProcess(_pkg, _processName);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getRunningProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    String _processName = data.readString();
                    ProcessRecord _result = getRunningProcess(_pkg, _processName);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    String _processName = data.readString();
                    boolean _result = isRunning(_pkg, _processName);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerProcessCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IProcessCallback _callback = IProcessCallback.Stub.asInterface(data.readStrongBinder());
                    registerProcessCallback(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    startProcess(_pkg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startProcessWithBundle: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    Bundle _bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    startProcessWithBundle(_pkg, _bundle);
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
        static class Proxy implements IProcessManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void attachApp(String stubProcessName, String pkg, String processName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(stubProcessName);
                    data.writeString(pkg);
                    data.writeString(processName);
                    mRemote.transact(Stub.TRANSACTION_attachApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void attachProcess(int pid, String stubProcessName, IProcessCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pid);
                    data.writeString(stubProcessName);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_attachProcess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ProcessRecord getCachedProcess(String pkg, String processName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeString(processName);
                    mRemote.transact(Stub.TRANSACTION_getCachedProcess, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ProcessRecord.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ProcessRecord getRunningProcess(String pkg, String processName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeString(processName);
                    mRemote.transact(Stub.TRANSACTION_getRunningProcess, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ProcessRecord.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRunning(String pkg, String processName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeString(processName);
                    mRemote.transact(Stub.TRANSACTION_isRunning, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerProcessCallback(IProcessCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerProcessCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startProcess(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(Stub.TRANSACTION_startProcess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startProcessWithBundle(String pkg, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_startProcessWithBundle, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
