package com.m4399.module_runtime.server.pm;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import app.hook.GameInfo;
import java.util.List;

/**
 * The core process's package manager of the installed games.
 */
public interface IPackageManager extends IInterface {

    PackageInfo getPackageInfo(String packageName, long flags, int userId) throws RemoteException;

    ApplicationInfo getApplicationInfo(String packageName, long flags, int userId) throws RemoteException;

    List<String> getInstalledPackageName() throws RemoteException;

    ActivityInfo getLauncherActivityInfo(String packageName) throws RemoteException;

    boolean isPluginPackage(String packageName) throws RemoteException;

    ProviderInfo resolveContentProvider(String name, long flags) throws RemoteException;

    /** The game's shield type and how its APK is reinforced. */
    GameInfo getGameInfo(String packageName) throws RemoteException;

    ResolveInfo resolveService(Intent intent, String resolvedType, long flags, int userId) throws RemoteException;

    abstract class Stub extends Binder implements IPackageManager {
        private static final String DESCRIPTOR = "com.m4399.module_runtime.server.pm.IPackageManager";

        /**
         * Both ends of the binder must agree on these codes.
         */
        static final int TRANSACTION_getPackageInfo = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getApplicationInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getInstalledPackageName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getLauncherActivityInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isPluginPackage = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_resolveContentProvider = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getGameInfo = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_resolveService = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPackageManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPackageManager) {
                return (IPackageManager) iin;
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
                case TRANSACTION_getPackageInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    long _flags = data.readLong();
                    int _userId = data.readInt();
                    PackageInfo _result = getPackageInfo(_packageName, _flags, _userId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getApplicationInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    long _flags = data.readLong();
                    int _userId = data.readInt();
                    ApplicationInfo _result = getApplicationInfo(_packageName, _flags, _userId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getInstalledPackageName: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = getInstalledPackageName();
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getLauncherActivityInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    ActivityInfo _result = getLauncherActivityInfo(_packageName);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_isPluginPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    boolean _result = isPluginPackage(_packageName);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resolveContentProvider: {
                    data.enforceInterface(DESCRIPTOR);
                    String _name = data.readString();
                    long _flags = data.readLong();
                    ProviderInfo _result = resolveContentProvider(_name, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getGameInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    GameInfo _result = getGameInfo(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result.getPackageName());
                    reply.writeInt(_result.getShieldType());
                    reply.writeString(_result.getReinforceType().name());
                    return true;
                }
                case TRANSACTION_resolveService: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    ResolveInfo _result = resolveService(_intent, data.readString(), data.readLong(), data.readInt());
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
        static class Proxy implements IPackageManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public PackageInfo getPackageInfo(String packageName, long flags, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeLong(flags);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getPackageInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? PackageInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ApplicationInfo getApplicationInfo(String packageName, long flags, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeLong(flags);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getApplicationInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ApplicationInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getInstalledPackageName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getInstalledPackageName, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ActivityInfo getLauncherActivityInfo(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getLauncherActivityInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ActivityInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPluginPackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_isPluginPackage, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ProviderInfo resolveContentProvider(String name, long flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeLong(flags);
                    mRemote.transact(Stub.TRANSACTION_resolveContentProvider, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ProviderInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public GameInfo getGameInfo(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getGameInfo, data, reply, 0);
                    reply.readException();
                    String name = reply.readString();
                    int shieldType = reply.readInt();
                    return new GameInfo(name, shieldType, GameInfo.ReinforceType.valueOf(reply.readString()));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ResolveInfo resolveService(Intent intent, String resolvedType, long flags, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeLong(flags);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_resolveService, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ResolveInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
