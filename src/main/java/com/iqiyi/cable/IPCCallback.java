/*
 * Carries one async result back from the process that served a call to the caller, in one
 * direction only. The caller's side extends Stub and implements callback. The serving side turns
 * the received binder into a Proxy through asInterface, and its callback writes the result into a
 * Parcel and sends it with FLAG_ONEWAY. Stub.onTransact reads the same layout back (descriptor
 * token, a presence int, then the result) and passes it to callback.
 */
package com.iqiyi.cable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stub interface which carries an async result back via the {@code callback} method.
 */
public interface IPCCallback extends IInterface {

    /**
     * Deliver an async result, one-way.
     */
    void callback(IPCCallbackResult result) throws RemoteException;

    abstract class Stub extends Binder implements IPCCallback {

        private static final String DESCRIPTOR = "com.iqiyi.cable.IPCCallback";

        /**
         * The only transaction code; Proxy.callback sends it and onTransact switches on it, so
         * both must agree.
         */
        static final int TRANSACTION_callback = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPCCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the stub's own process this returns the stub itself, so calls skip Parcels; a
            // binder from another process gives null here and is wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPCCallback))) {
                return ((IPCCallback) iin);
            }
            return new IPCCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_callback:
                    // Checks the token that Proxy.callback wrote with writeInterfaceToken, so a
                    // Parcel with another descriptor is refused.
                    data.enforceInterface(DESCRIPTOR);

                    IPCCallbackResult result;
                    // The presence flag mirrors Proxy.callback: 1 means a result follows, 0 means
                    // null was sent.
                    if (0 != data.readInt()) {
                        result = IPCCallbackResult.CREATOR.createFromParcel(data);
                    } else {
                        result = null;
                    }

                    this.callback(result);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPCCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void callback(IPCCallbackResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The reply Parcel is null because a one-way transaction has no reply, and the
                    // call returns without waiting for the receiver.
                    mRemote.transact(TRANSACTION_callback, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel even if writing or transact throws.
                    data.recycle();
                }
            }
        }
    }
}
