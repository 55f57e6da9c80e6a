/*
 * Carries the return value of a synchronous invoke back to the caller, encoded and decoded with
 * CableParcel's flag-and-value helpers.
 */
package com.iqiyi.cable;

import android.os.Parcel;
import android.os.Parcelable;

class IPCInvokeResult extends CableParcel implements Parcelable {

    private final Object mResult;

    /**
     * Only the result is stored and parcelled; the class and method names passed in are not kept.
     */
    public IPCInvokeResult(Object result, String implClassName, String methodName) {
        mResult = result;
    }

    Object getResult() {
        return mResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFlagAndValue(dest, mResult);
    }

    protected IPCInvokeResult(Parcel in) {
        mResult = readFlagAndValue(in);
    }

    /**
     * Used by IPCable.Stub.Proxy to rebuild the result from the reply parcel.
     */
    static final Creator<IPCInvokeResult> CREATOR = new Creator<IPCInvokeResult>() {
        @Override
        public IPCInvokeResult createFromParcel(Parcel source) {
            return new IPCInvokeResult(source);
        }

        @Override
        public IPCInvokeResult[] newArray(int size) {
            return new IPCInvokeResult[size];
        }
    };
}
