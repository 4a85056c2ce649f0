package app.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The shell app's AppManager, reached through its ProxyShellProvider: each call travels as a MethodCallParcel and comes back with its result.
 */
public interface ShellProxy extends IInterface {

    MethodCallParcel shellMethod(MethodCallParcel call) throws RemoteException;

    abstract class Stub extends Binder implements ShellProxy {
        private static final String DESCRIPTOR = "app.hook.ShellProxy";

        static final int TRANSACTION_shellMethod = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ShellProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ShellProxy) {
                return (ShellProxy) iin;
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
            if (code == TRANSACTION_shellMethod) {
                data.enforceInterface(DESCRIPTOR);
                MethodCallParcel result = shellMethod(new MethodCallParcel(data));
                reply.writeNoException();
                result.writeToParcel(reply, 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements ShellProxy {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public MethodCallParcel shellMethod(MethodCallParcel call) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    call.writeToParcel(data, 0);
                    mRemote.transact(TRANSACTION_shellMethod, data, reply, 0);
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
