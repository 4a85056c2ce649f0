package com.m4399.module_runtime.server.pm;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * The core process's game manager: install, start and the running games.
 */
public interface IAppManager extends IInterface {

    void finishAllActivity(String packageName) throws RemoteException;

    List<String> getRunningApps(int status) throws RemoteException;

    void kill(String pkg) throws RemoteException;

    void killAllProcess() throws RemoteException;

    boolean killAllProcessInBg() throws RemoteException;

    void killCoreManagerProcess() throws RemoteException;

    void install(String pkg, String file) throws RemoteException;

    void uninstall(String pkg) throws RemoteException;

    boolean isRunning(String pkg) throws RemoteException;

    void openPierced(String packageName) throws RemoteException;

    void preStartPlugin(String packageName) throws RemoteException;

    void register(IAppManagerCallback callback) throws RemoteException;

    void writeServerSystemLogcat(String timeStr) throws RemoteException;

    Intent getStartIntent(String packageName, Bundle bundle) throws RemoteException;

    Intent getStartIntentByIntent(Intent gameIntent) throws RemoteException;

    Bundle getStartParam(String pkg) throws RemoteException;

    void start(String pkg, Bundle bundle) throws RemoteException;

    void startByIntent(Intent gameIntent) throws RemoteException;

    abstract class Stub extends Binder implements IAppManager {
        private static final String DESCRIPTOR = "com.m4399.module_runtime.server.pm.IAppManager";

        /**
         * Both ends of the binder must agree on these codes.
         */
        static final int TRANSACTION_finishAllActivity = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getRunningApps = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_kill = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_killAllProcess = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_killAllProcessInBg = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_killCoreManagerProcess = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_install = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_uninstall = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_openPierced = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_preStartPlugin = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_writeServerSystemLogcat = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getStartIntent = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getStartIntentByIntent = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getStartParam = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_startByIntent = IBinder.FIRST_CALL_TRANSACTION + 17;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAppManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppManager) {
                return (IAppManager) iin;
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
                case TRANSACTION_finishAllActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    finishAllActivity(_packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRunningApps: {
                    data.enforceInterface(DESCRIPTOR);
                    int _status = data.readInt();
                    List<String> _result = getRunningApps(_status);
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_kill: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    kill(_pkg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_killAllProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    killAllProcess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_killAllProcessInBg: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = killAllProcessInBg();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_killCoreManagerProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    killCoreManagerProcess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_install: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    String _file = data.readString();
                    install(_pkg, _file);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uninstall: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    uninstall(_pkg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    boolean _result = isRunning(_pkg);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_openPierced: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    openPierced(_packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_preStartPlugin: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    preStartPlugin(_packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    IAppManagerCallback _callback = IAppManagerCallback.Stub.asInterface(data.readStrongBinder());
                    register(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_writeServerSystemLogcat: {
                    data.enforceInterface(DESCRIPTOR);
                    String _timeStr = data.readString();
                    writeServerSystemLogcat(_timeStr);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStartIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    Bundle _bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    Intent _result = getStartIntent(_packageName, _bundle);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getStartIntentByIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _gameIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    Intent _result = getStartIntentByIntent(_gameIntent);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getStartParam: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    Bundle _result = getStartParam(_pkg);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    Bundle _bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    start(_pkg, _bundle);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startByIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _gameIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    startByIntent(_gameIntent);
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
        static class Proxy implements IAppManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void finishAllActivity(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_finishAllActivity, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getRunningApps(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    mRemote.transact(Stub.TRANSACTION_getRunningApps, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void kill(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(Stub.TRANSACTION_kill, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void killAllProcess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_killAllProcess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean killAllProcessInBg() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_killAllProcessInBg, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void killCoreManagerProcess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_killCoreManagerProcess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void install(String pkg, String file) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeString(file);
                    mRemote.transact(Stub.TRANSACTION_install, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void uninstall(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(Stub.TRANSACTION_uninstall, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRunning(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(Stub.TRANSACTION_isRunning, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void openPierced(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_openPierced, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void preStartPlugin(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_preStartPlugin, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void register(IAppManagerCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_register, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void writeServerSystemLogcat(String timeStr) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(timeStr);
                    mRemote.transact(Stub.TRANSACTION_writeServerSystemLogcat, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Intent getStartIntent(String packageName, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getStartIntent, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Intent.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Intent getStartIntentByIntent(Intent gameIntent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (gameIntent != null) {
                        data.writeInt(1);
                        gameIntent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getStartIntentByIntent, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Intent.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getStartParam(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(Stub.TRANSACTION_getStartParam, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void start(String pkg, Bundle bundle) throws RemoteException {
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
                    mRemote.transact(Stub.TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startByIntent(Intent gameIntent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (gameIntent != null) {
                        data.writeInt(1);
                        gameIntent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_startByIntent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
