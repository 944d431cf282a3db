/*
 * Carries activate across processes. On the client, Stub.asInterface wraps a remote IBinder in
 * Proxy, which writes the interface token and the code string into a parcel and sends one
 * transaction. On the service, Stub.onTransact checks the token, calls the subclass's activate and
 * writes the result back as an int. Proxy and onTransact must agree on the descriptor, the
 * transaction code and the order of fields.
 */
package com.quatevia.barcodecore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the licence service in com.quatevia.barcodeservice (written out by hand in
 * the shape the aidl tool gives): activate sends an activation code and answers whether the
 * service accepted it.
 */
public interface ILicenseService extends IInterface {

    boolean activate(String code) throws RemoteException;

    abstract class Stub extends Binder implements ILicenseService {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface, so both sides
         * must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.quatevia.barcodecore.ILicenseService";
        /**
         * The only transaction handled; any other code falls through to Binder's default
         * onTransact.
         */
        static final int TRANSACTION_activate = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. In-process it returns the local object and skips
         * parcelling; otherwise it returns a new Proxy.
         */
        public static ILicenseService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILicenseService) {
                return (ILicenseService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_activate) {
                data.enforceInterface(DESCRIPTOR);
                boolean result = activate(data.readString());
                reply.writeNoException();
                // The boolean travels as an int, 1 or 0; Proxy reads any non-zero value as true.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILicenseService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean activate(String code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(code);
                    mRemote.transact(TRANSACTION_activate, data, reply, 0);
                    // If the service wrote an exception into the reply, it is rethrown here before
                    // the result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
