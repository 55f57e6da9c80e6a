/*
 * Describes one method call sent across a binder: implementation class name, method name, argument
 * values and types, and an optional callback binder. Locally built instances come from a
 * synchronized pool through obtain, and release clears them and returns them to it. Instances read
 * from a parcel are created directly by CREATOR and are not pooled. writeToParcel and the parcel
 * constructor share one layout: flag and parameters, class name, method name, then parameter types
 * only when there are parameters, and the binder only when the callback flag is set.
 */
package com.iqiyi.cable;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pools;

/**
 * {@link IPCable#invoke(IPCInvocation)} method parameter.
 * If a callback binder is set, it is written with
 * {@link Parcel#writeStrongBinder(IBinder)}.
 */
class IPCInvocation extends CableParcel implements Parcelable {

    private static final int POOL_SIZE = 3;

    /**
     * Holds at most three released instances; acquire returns null when it is empty, and obtain
     * then allocates a new one.
     */
    private static final Pools.Pool<IPCInvocation> POOL
            = new Pools.SynchronizedPool<>(POOL_SIZE);

    private String mImplClassName;
    private String mMethodName;
    private Object[] mParameters;
    private Class<?>[] mParameterTypes;
    private IBinder mCallbackBinder;

    /**
     * Passes a null binder, so writeToParcel never sets the callback flag for such an invocation.
     */
    static IPCInvocation obtain(String implClassName, String methodName, Object[] parameters,
                                Class<?>[] parameterTypes) {
        return obtain(implClassName, methodName, parameters, parameterTypes, null);
    }

    static IPCInvocation obtain(String implClassName, String methodName, Object[] parameters,
                                Class<?>[] parameterTypes, IBinder callbackBinder) {
        IPCInvocation target = POOL.acquire();
        if (target == null) {
            target = new IPCInvocation();
        }

        target.mImplClassName = implClassName;
        target.mMethodName = methodName;
        target.mParameters = parameters;
        target.mParameterTypes = parameterTypes;
        target.mCallbackBinder = callbackBinder;
        return target;
    }

    /**
     * The instance may be handed out again by obtain right away, so callers must not touch it
     * after this; resetFlag keeps a callback flag from a previous write from leaking into the next
     * use.
     */
    void release() {
        // Reset flags
        resetFlag();

        // Release inner status
        mImplClassName = null;
        mMethodName = null;
        mParameters = null;
        mParameterTypes = null;
        mCallbackBinder = null;

        // Reuse self
        POOL.release(this);
    }

    private IPCInvocation() {
    }

    Object[] getParameters() {
        return mParameters;
    }

    String getImplClasssName() {
        return mImplClassName;
    }

    String getMethodName() {
        return mMethodName;
    }

    Class<?>[] getParameterTypes() {
        return mParameterTypes;
    }

    IBinder getCallbackBinder() {
        return mCallbackBinder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is added before writeFlagAndValue, and the reader tests hasCallbackFlag only
        // after readFlagAndValue, so these two steps must keep this order.
        if (mCallbackBinder != null) {
            addCallbackFlag();
        }

        writeFlagAndValue(dest, mParameters);

        dest.writeString(mImplClassName);
        dest.writeString(mMethodName);

        // Types go out only for a non-empty parameter array; the reader decides from the array it
        // has just read, so a null or empty array leaves mParameterTypes null on the receiving
        // side.
        if (hasParameters()) {
            dest.writeSerializable(mParameterTypes);
        }

        if (hasCallbackFlag()) {
            // writeStrongBinder lets the receiving process call back into this one through the
            // binder.
            dest.writeStrongBinder(mCallbackBinder);
        }
    }

    /**
     * Mirrors writeToParcel step by step; any change to one side must be made to the other.
     */
    protected IPCInvocation(Parcel in) {
        mParameters = (Object[]) readFlagAndValue(in);
        mImplClassName = in.readString();
        mMethodName = in.readString();
        if (hasParameters()) {
            mParameterTypes = (Class<?>[]) in.readSerializable();
        }
        if (hasCallbackFlag()) {
            mCallbackBinder = in.readStrongBinder();
        }
    }

    private boolean hasParameters() {
        return mParameters != null && mParameters.length > 0;
    }

    public static final Creator<IPCInvocation> CREATOR = new Creator<IPCInvocation>() {
        @Override
        public IPCInvocation createFromParcel(Parcel source) {
            return new IPCInvocation(source);
        }

        @Override
        public IPCInvocation[] newArray(int size) {
            return new IPCInvocation[size];
        }
    };

    @Override
    public String toString() {
        // Parameters and binder are left out, so only the target class and method appear in logs.
        return "IPCInvocation{"
                + "mImplClassName='" + mImplClassName + '\''
                + ", mMethodName='" + mMethodName + '\''
                + '}';
    }
}
