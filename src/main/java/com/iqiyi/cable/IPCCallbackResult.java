/*
 * Carries a callback's result across processes, together with the callback's hash code and a
 * method tag. The result goes first in CableParcel's flag-and-value form, then the hash and the
 * tag, and the parcel constructor reads them back in that same order.
 */
package com.iqiyi.cable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Callback result wrapper, carrying the callback's hash code and method tag.
 */
class IPCCallbackResult extends CableParcel implements Parcelable {

    private final int mCallbackHashCode;
    private final Object mResult;
    private final String mMethodTag;

    public IPCCallbackResult(int callbackHashCode, Object result, String methodTag) {
        mCallbackHashCode = callbackHashCode;
        mResult = result;
        mMethodTag = methodTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the parcel constructor exactly, since Parcel data carries no
        // field names.
        writeFlagAndValue(dest, mResult);
        dest.writeInt(mCallbackHashCode);
        dest.writeString(mMethodTag);
    }

    protected IPCCallbackResult(Parcel in) {
        // Read in the same order as writeToParcel: result, hash code, tag.
        mResult = readFlagAndValue(in);
        mCallbackHashCode = in.readInt();
        mMethodTag = in.readString();
    }

    public static final Creator<IPCCallbackResult> CREATOR = new Creator<IPCCallbackResult>() {
        @Override
        public IPCCallbackResult createFromParcel(Parcel source) {
            return new IPCCallbackResult(source);
        }

        @Override
        public IPCCallbackResult[] newArray(int size) {
            return new IPCCallbackResult[size];
        }
    };

    int getCallbackHashCode() {
        return mCallbackHashCode;
    }

    Object getResult() {
        return mResult;
    }

    String getMethodTag() {
        return mMethodTag;
    }
}
