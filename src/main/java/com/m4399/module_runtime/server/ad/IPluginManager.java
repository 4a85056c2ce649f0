/*
 * Defines a Binder interface for asking another process about plugins and game-shield settings.
 * Stub runs on the serving side: onTransact checks the interface token, reads the arguments, calls
 * the abstract method and writes a no-exception header, then the result. Proxy runs on the calling
 * side and writes the token and arguments in the same order, then reads back what Stub wrote. Both
 * sides must agree on the transaction codes and field order, and booleans travel as ints. If
 * transact returns false, Proxy uses the shared sDefaultImpl when one is set.
 */
package com.m4399.module_runtime.server.ad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method throws RemoteException because a call may cross a process boundary and fail there.
 */
public interface IPluginManager extends IInterface {

/**
 * A subclass supplies the eight methods. It then hands this Binder to clients, who turn it back
 * into an interface with asInterface.
 */
public abstract class Stub extends Binder implements IPluginManager {

    /**
     * Proxy writes this as the interface token, and enforceInterface checks it on arrival. It is
     * also the key for queryLocalInterface, so both sides must use the same string.
     */
    private static final String DESCRIPTOR = "com.m4399.module_runtime.server.ad.IPluginManager";

    /**
     * Codes count up from FIRST_CALL_TRANSACTION in the same order the methods are declared at the
     * end of the interface. Caller and server must share these numbers, or a call reaches the
     * wrong case.
     */
    public static final int TRANSACTION_isPluginHook = IBinder.FIRST_CALL_TRANSACTION + 0;
    public static final int TRANSACTION_isGameShieldEnable = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int TRANSACTION_getGameShieldType = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int TRANSACTION_getPluginPkgName = IBinder.FIRST_CALL_TRANSACTION + 3;
    public static final int TRANSACTION_isHostPluginHook = IBinder.FIRST_CALL_TRANSACTION + 4;
    public static final int TRANSACTION_isHostRun = IBinder.FIRST_CALL_TRANSACTION + 5;
    public static final int TRANSACTION_setPluginDeathRegisterLimit = IBinder.FIRST_CALL_TRANSACTION + 6;
    public static final int TRANSACTION_isPluginAdded = IBinder.FIRST_CALL_TRANSACTION + 7;


    /**
     * Construct the stub at attach it to the interface.
     */
    public Stub() {
        // Registers this object under DESCRIPTOR, so asInterface in the same process returns it
        // directly instead of wrapping it in a Proxy.
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.m4399.module_runtime.server.ad.IPluginManager interface,
     * generating a proxy if needed.
     */
    public static IPluginManager asInterface(IBinder obj) {
        // A null binder yields null rather than a Proxy, so callers must check the result.
        if ((obj == null)) {
            return null;
        }
        // In the serving process this finds the Stub registered by the constructor, and calls go
        // straight to it without parceling. Otherwise the binder is remote and gets wrapped.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (((iin != null) && (iin instanceof IPluginManager))) {
            return ((IPluginManager) iin);
        }
        return new IPluginManager.Stub.Proxy(obj);
    }

    /**
     * Returns the fallback that Proxy methods use when transact returns false; this is null until
     * setDefaultImpl succeeds.
     */
    public static IPluginManager getDefaultImpl() {
        return IPluginManager.Stub.Proxy.sDefaultImpl;
    }

    /**
     * The fallback can be set at most once, and a second call after it is set throws. A null impl
     * leaves it unset and returns false, so a later call can still set it.
     */
    public static boolean setDefaultImpl(IPluginManager impl) {
        if (IPluginManager.Stub.Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
        }
        if (impl != null) {
            IPluginManager.Stub.Proxy.sDefaultImpl = impl;
            return true;
        }
        return false;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Runs for each incoming call. Each case reads arguments in the order Proxy wrote them and
        // returns true to mark the code as handled.
        switch (code) {
            case INTERFACE_TRANSACTION: {
                // Answers a descriptor query without checking a token, since the caller may not
                // know the interface yet.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_isPluginHook: {
                // enforceInterface throws if the caller's token is not DESCRIPTOR, so a mismatched
                // client never reaches isPluginHook.
                data.enforceInterface(DESCRIPTOR);
                String pkgName = data.readString();
                boolean result = isPluginHook(pkgName);
                // The header must come before the result because Proxy's readException reads it
                // first.
                reply.writeNoException();
                // Booleans are sent as 1 or 0, and Proxy reads any non-zero int as true.
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_isGameShieldEnable: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = isGameShieldEnable();
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_getGameShieldType: {
                data.enforceInterface(DESCRIPTOR);
                String pkgName = data.readString();
                int result = getGameShieldType(pkgName);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_getPluginPkgName: {
                data.enforceInterface(DESCRIPTOR);
                String result = getPluginPkgName();
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case TRANSACTION_isHostPluginHook: {
                data.enforceInterface(DESCRIPTOR);
                String pkgName = data.readString();
                boolean result = isHostPluginHook(pkgName);
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_isHostRun: {
                data.enforceInterface(DESCRIPTOR);
                String pkgName = data.readString();
                boolean result = isHostRun(pkgName);
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_setPluginDeathRegisterLimit: {
                data.enforceInterface(DESCRIPTOR);
                // Mirrors Proxy writing 1 or 0. No result follows, so only the exception header is
                // written.
                boolean limit = 0 != data.readInt();
                setPluginDeathRegisterLimit(limit);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isPluginAdded: {
                data.enforceInterface(DESCRIPTOR);
                String pkgName = data.readString();
                boolean result = isPluginAdded(pkgName);
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            default: {
                // Codes not listed here go to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Client-side wrapper whose only per-instance state is mRemote. Each method blocks until the
     * reply arrives because every transact passes flags 0.
     */
    public static class Proxy implements IPluginManager {
        private IBinder mRemote;

        public Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            // Returns the wrapped remote binder rather than this object, so the binder can be
            // passed on or compared.
            return mRemote;
        }

        public String getInterfaceDescriptor() {
            return DESCRIPTOR;
        }

        /**
         * Static, so one fallback serves every Proxy of this interface in the process.
         */
        public static IPluginManager sDefaultImpl;

        @Override
        public boolean isPluginHook(String pkgName) throws RemoteException {
            // Both parcels come from the pool and are recycled in finally on every path, including
            // the fallback return and a thrown exception.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result;
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(pkgName);
                // If this succeeds, reply holds the exception header followed by the boolean as an
                // int.
                boolean _status = mRemote.transact(Stub.TRANSACTION_isPluginHook, data, reply, 0);
                // A false from transact with a fallback set sends the call to the fallback with
                // the same argument. With no fallback, the code goes on to read the reply.
                if (!_status && getDefaultImpl() != null) {
                    return getDefaultImpl().isPluginHook(pkgName);
                }
                // Rethrows an exception the server wrote; otherwise it consumes the header so that
                // readInt gets the result.
                reply.readException();
                result = (0 != reply.readInt());
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        @Override
        public boolean isGameShieldEnable() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result;
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // This call sends no arguments, only the interface token.
                boolean _status = mRemote.transact(Stub.TRANSACTION_isGameShieldEnable, data, reply, 0);
                if (!_status && getDefaultImpl() != null) {
                    return getDefaultImpl().isGameShieldEnable();
                }
                reply.readException();
                result = (0 != reply.readInt());
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        @Override
        public int getGameShieldType(String pkgName) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            int result;
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(pkgName);
                boolean _status = mRemote.transact(Stub.TRANSACTION_getGameShieldType, data, reply, 0);
                if (!_status && getDefaultImpl() != null) {
                    return getDefaultImpl().getGameShieldType(pkgName);
                }
                reply.readException();
                // The int is passed through unchanged, and its meaning is set by the server.
                result = reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        @Override
        public String getPluginPkgName() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result;
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                boolean _status = mRemote.transact(Stub.TRANSACTION_getPluginPkgName, data, reply, 0);
                if (!_status && getDefaultImpl() != null) {
                    return getDefaultImpl().getPluginPkgName();
                }
                reply.readException();
                // May be null when the server returned null.
                result = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        @Override
        public boolean isHostPluginHook(String pkgName) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result;
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(pkgName);
                boolean _status = mRemote.transact(Stub.TRANSACTION_isHostPluginHook, data, reply, 0);
                if (!_status && getDefaultImpl() != null) {
                    return getDefaultImpl().isHostPluginHook(pkgName);
                }
                reply.readException();
                result = (0 != reply.readInt());
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        @Override
        public boolean isHostRun(String pkgName) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result;
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(pkgName);
                boolean _status = mRemote.transact(Stub.TRANSACTION_isHostRun, data, reply, 0);
                if (!_status && getDefaultImpl() != null) {
                    return getDefaultImpl().isHostRun(pkgName);
                }
                reply.readException();
                result = (0 != reply.readInt());
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        @Override
        public void setPluginDeathRegisterLimit(boolean limit) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // Sent as 1 or 0 to match Stub, which reads any non-zero value as true.
                data.writeInt(((limit) ? (1) : (0)));
                boolean _status = mRemote.transact(Stub.TRANSACTION_setPluginDeathRegisterLimit, data, reply, 0);
                if (!_status && getDefaultImpl() != null) {
                    getDefaultImpl().setPluginDeathRegisterLimit(limit);
                    // Returns before readException because the fallback handled the call and the
                    // reply was never filled.
                    return;
                }
                // Even with no result, the header must be read so that a server-side exception is
                // rethrown here.
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public boolean isPluginAdded(String pkgName) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result;
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(pkgName);
                boolean _status = mRemote.transact(Stub.TRANSACTION_isPluginAdded, data, reply, 0);
                if (!_status && getDefaultImpl() != null) {
                    return getDefaultImpl().isPluginAdded(pkgName);
                }
                reply.readException();
                result = (0 != reply.readInt());
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }
    }
}

/**
 * Answers every query with false, 0 or null and ignores setPluginDeathRegisterLimit. Since
 * asBinder returns null, it has no binder to send.
 */
class Default implements IPluginManager {

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public boolean isPluginHook(String pkgName) throws RemoteException {
        return false;
    }

    @Override
    public boolean isGameShieldEnable() throws RemoteException {
        return false;
    }

    @Override
    public int getGameShieldType(String pkgName) throws RemoteException {
        return 0;
    }

    @Override
    public String getPluginPkgName() throws RemoteException {
        return null;
    }

    @Override
    public boolean isHostPluginHook(String pkgName) throws RemoteException {
        return false;
    }

    @Override
    public boolean isHostRun(String pkgName) throws RemoteException {
        return false;
    }

    @Override
    public void setPluginDeathRegisterLimit(boolean limit) throws RemoteException {
    }

    @Override
    public boolean isPluginAdded(String pkgName) throws RemoteException {
        return false;
    }

}

/**
 * Methods are declared in the same order as their transaction codes in Stub.
 */
public boolean isPluginHook(String pkgName) throws RemoteException;

public boolean isGameShieldEnable() throws RemoteException;

public int getGameShieldType(String pkgName) throws RemoteException;

/**
 * The only query with no argument besides isGameShieldEnable, and the only one returning a String.
 */
public String getPluginPkgName() throws RemoteException;

public boolean isHostPluginHook(String pkgName) throws RemoteException;

public boolean isHostRun(String pkgName) throws RemoteException;

/**
 * The only call with no result.
 */
public void setPluginDeathRegisterLimit(boolean limit) throws RemoteException;

public boolean isPluginAdded(String pkgName) throws RemoteException;
}
