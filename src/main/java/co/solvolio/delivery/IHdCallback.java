/*
 * Carries one string result across processes over Binder as a one-way call. The receiver extends
 * Stub and implements onResult. A sender gets its handle from Stub.asInterface. In another process
 * that handle is a Proxy, which writes the interface token and the string into a parcel and sends
 * them under TRANSACTION_onResult. Stub.onTransact checks the token, reads the string back and
 * calls onResult.
 */
package co.solvolio.delivery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHdCallback extends IInterface {

    void onResult(String result) throws RemoteException;

    abstract class Stub extends Binder implements IHdCallback {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process yields the local object, so calls skip parceling. Any other
         * binder gets wrapped in a Proxy, and a null binder gives null.
         */
        public static IHdCallback asInterface(IBinder binder) {
            if (binder == null) return null;

            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IHdCallback) {
                return (IHdCallback) iface;
            }

            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Every user-defined transaction code must carry this interface's token
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // A token that does not match makes enforceInterface throw, so onResult is never
                // reached.
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                // Nothing is written to the reply, since the proxy sends this call one-way.
                case TRANSACTION_onResult: {
                    String result = data.readString();

                    onResult(result);

                    return true;
                }

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IHdCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(String result) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(result);

                    // With FLAG_ONEWAY, transact returns without waiting for the receiver, which
                    // is why no reply parcel is passed.
                    mRemote.transact(TRANSACTION_onResult, data, null, FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled even when transact throws.
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        /**
         * This code lies inside the range that onTransact checks for the token.
         */
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION;
    }

    class Default implements IHdCallback {
        @Override
        public void onResult(String result) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * The proxy writes this token and the stub checks it, so both sides must use the same string.
     */
    String DESCRIPTOR = "co.solvolio.delivery.IHdCallback";
}
