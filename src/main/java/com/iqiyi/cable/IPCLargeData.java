/*
 * Wraps a value that is written into its own temporary parcel and then copied into the destination
 * as a single blob through CableParcel's helpers. Reading rebuilds the value from that blob.
 */
package com.iqiyi.cable;

import android.os.Parcel;
import android.os.Parcelable;

import com.iqiyi.cable.util.LogUtils;

/**
 * Wrapper for large data, which is written to the parcel as a blob.
 */
public class IPCLargeData<T> extends CableParcel implements Parcelable {

    private static final String TAG = "IPCLargeData";

    private T mData;

    public static <T> IPCLargeData<T> create(T data) {
        IPCLargeData<T> largeData = new IPCLargeData<>();
        largeData.mData = data;
        return largeData;
    }

    public T getData() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The temporary parcel is recycled in the finally block whether the write succeeds or
        // fails.
        Parcel largeParcel = Parcel.obtain();
        try {
            // writeValue throws a RuntimeException for types Parcel cannot marshal; it is logged
            // and rethrown, so the outer write fails too.
            largeParcel.writeValue(mData);
            writeBlobToParcel(dest, largeParcel);
        } catch (Exception e) {
            LogUtils.e(TAG, "writeToParcel err %s", e);
            throw e;
        } finally {
            largeParcel.recycle();
        }
    }

    public IPCLargeData() {
    }

    protected IPCLargeData(Parcel in) {
        // The cast is unchecked, so a type mismatch shows up only later, where the result of
        // getData is used as T.
        mData = (T) readBlobFromParcel(in);
    }

    public static final Creator<IPCLargeData> CREATOR = new Creator<IPCLargeData>() {
        @Override
        public IPCLargeData createFromParcel(Parcel source) {
            return new IPCLargeData(source);
        }

        @Override
        public IPCLargeData[] newArray(int size) {
            return new IPCLargeData[size];
        }
    };
}
