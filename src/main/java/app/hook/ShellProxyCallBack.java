package app.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A host callback handed to the shell app, which calls it back with a MethodCallParcel.
 */
public interface ShellProxyCallBack extends IInterface {

    MethodCallParcel callShell(MethodCallParcel call) throws RemoteException;

    abstract class Stub extends Binder implements ShellProxyCallBack {
        private static final String DESCRIPTOR = "app.hook.ShellProxyCallBack";

        static final int TRANSACTION_callShell = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ShellProxyCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ShellProxyCallBack) {
                return (ShellProxyCallBack) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_callShell) {
                data.enforceInterface(DESCRIPTOR);
                MethodCallParcel result = callShell(new MethodCallParcel(data));
                reply.writeNoException();
                result.writeToParcel(reply, 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements ShellProxyCallBack {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public MethodCallParcel callShell(MethodCallParcel call) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    call.writeToParcel(data, 0);
                    mRemote.transact(TRANSACTION_callShell, data, reply, 0);
                    reply.readException();
                    return new MethodCallParcel(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
