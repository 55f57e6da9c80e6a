/*
 * Defines a binder interface with two calls: invoke, which blocks and returns an IPCInvokeResult,
 * and invokeAsync, which is one-way. Stub is the receiving side; it registers itself under
 * DESCRIPTOR, and its onTransact unpacks an IPCInvocation and dispatches it to the subclass's
 * invoke or invokeAsync. asInterface returns the local object when the binder lives in the same
 * process, and otherwise wraps the binder in Proxy. Requests carry an interface token, a 0 or 1
 * presence marker and the invocation; sync replies carry an exception header, a presence marker
 * and the result.
 */
package com.iqiyi.cable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Stub interface which wraps data via {@code invoke} and {@code invokeAsync} methods.
 */
public interface IPCable extends IInterface {

    /**
     * Invoke method sync.
     */
    IPCInvokeResult invoke(IPCInvocation invocation) throws RemoteException;

    /**
     * Invoke method async.
     */
    void invokeAsync(IPCInvocation params) throws RemoteException;

    abstract class Stub extends Binder implements IPCable {

        private static final String DESCRIPTOR = "com.iqiyi.cable.IPCable";

        /**
         * Transaction codes must be the same in Proxy and onTransact, since they select the branch
         * on the receiving side.
         */
        static final int TRANSACTION_invoke = (IBinder.FIRST_CALL_TRANSACTION);

        static final int TRANSACTION_invokeAsync = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object to callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPCable asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null match means the binder is in this process, so calls go straight to the
            // object with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPCable))) {
                return ((IPCable) iin);
            }
            // Otherwise every call is marshalled through Proxy and transact.
            return new IPCable.Stub.Proxy(obj);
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
                case TRANSACTION_invoke:
                    // enforceInterface checks the token written by writeInterfaceToken and throws
                    // a SecurityException if it does not match.
                    data.enforceInterface(DESCRIPTOR);

                    IPCInvocation params;
                    // A 0 marker stands for a null invocation, which is passed to invoke as null.
                    if (0 != data.readInt()) {
                        params = IPCInvocation.CREATOR.createFromParcel(data);
                    } else {
                        params = null;
                    }

                    IPCInvokeResult result = this.invoke(params);

                    // The exception header must come before the result, because Proxy calls
                    // readException before reading the marker.
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_invokeAsync:
                    data.enforceInterface(DESCRIPTOR);

                    IPCInvocation params1;
                    if (0 != data.readInt()) {
                        params1 = IPCInvocation.CREATOR.createFromParcel(data);
                    } else {
                        params1 = null;
                    }

                    // No reply is written, because one-way calls arrive without a reply parcel.
                    this.invokeAsync(params1);
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPCable {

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
            public IPCInvokeResult invoke(IPCInvocation params) throws RemoteException {
                IPCInvokeResult result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Flags of 0 make this a blocking call that returns only once the remote
                    // invoke has finished and replied.
                    mRemote.transact(TRANSACTION_invoke, data, reply, 0);
                    reply.readException();
                    if (0 != reply.readInt()) {
                        result = IPCInvokeResult.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    // Both parcels are recycled even when transact or readException throws; the
                    // result has already been unparceled by then.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void invokeAsync(IPCInvocation params) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // FLAG_ONEWAY returns without waiting, and an exception thrown by the remote
                    // invokeAsync is not reported back here.
                    mRemote.transact(TRANSACTION_invokeAsync, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
