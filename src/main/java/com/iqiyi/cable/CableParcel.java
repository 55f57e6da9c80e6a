/*
 * The shared base for parcelable types that write each value with an int flag word in front of it.
 * A value is first marshalled into a scratch Parcel. If its size reaches largeThreshold, only a
 * duplicated shared-memory file descriptor and a byte length go into the destination parcel, which
 * keeps the binder transaction small. Readers take the flags first and pick the matching decoding.
 * mFlags is per-object state: subclasses set the callback bit, writes add the large bit, and each
 * read overwrites the whole word.
 */
package com.iqiyi.cable;

import android.annotation.SuppressLint;
import android.os.BadParcelableException;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.iqiyi.cable.util.LogUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * CableParcel
 */

abstract class CableParcel {

    /**
     * Bit set: bit 0 marks a callback, bit 1 marks a value sent through shared memory.
     */
    private int mFlags;
    private static final String TAG = "CableParcel";
    private static final int FLAG_CALLBACK = 1;
    private static final int FLAG_LARGE = 1 << 1;

    void resetFlag() {
        mFlags = 0;
    }

    void addCallbackFlag() {
        mFlags |= FLAG_CALLBACK;
    }

    boolean hasCallbackFlag() {
        return (mFlags & FLAG_CALLBACK) != 0;
    }

    private void addLargeFlag() {
        mFlags |= FLAG_LARGE;
    }

    private boolean hasLargeFlag() {
        return (mFlags & FLAG_LARGE) != 0;
    }


    /**
     * FLAG_LARGE is only ever added here. Once set, it stays until resetFlag, so every later value
     * written through this object also takes the blob path.
     */
    void writeFlagAndValue(Parcel dest, Object value) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeValue(value);
            int dataSize = parcel.dataSize();
            // With the default threshold, a value marshalling to exactly 819200 bytes already
            // counts as large.
            if (dataSize >= CableInitializer.getInitializer().largeThreshold()) {
                addLargeFlag();
            }
            // The flags go first so that readFlagAndValue knows which format follows.
            dest.writeInt(mFlags);
            if (hasLargeFlag()) {
                writeBlobToParcel(dest, parcel);
            } else {
                // Copies the already-marshalled bytes, which matches what writeValue would have
                // written directly.
                dest.appendFrom(parcel, 0, dataSize);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "writeFlagAndValue err %s", e);
            throw e;
        } finally {
            parcel.recycle();
        }
    }


    Object readFlagAndValue(Parcel in) {
        mFlags = in.readInt();
        if (hasLargeFlag()) {
            return readBlobFromParcel(in);
        } else {
            // An explicit class loader lets custom Parcelable values be recreated.
            return in.readValue(CableParcel.class.getClassLoader());
        }
    }

    /**
     * 写入大数据类型的字段
     */
    void writeBlobToParcel(Parcel dest, Parcel src) {
        LogUtils.d(TAG, "writeBlobToParcel");
        MemoryFile memoryFile = null;
        try {
            // Raw bytes of the scratch parcel, which readBlobFromParcel unmarshalls back into a
            // value.
            byte[] bytes = src.marshall();
            memoryFile = new MemoryFile(null, bytes.length);
            memoryFile.writeBytes(bytes, 0, 0, memoryFile.length());
            // Reflection reaches MemoryFile's non-public getFileDescriptor, which exposes the
            // shared memory region.
            FileDescriptor fileDescriptor = (FileDescriptor) getFileDescriptorMethod().invoke(memoryFile);
            // Duplicated so that the descriptor outlives memoryFile.close in the finally block;
            // PARCELABLE_WRITE_RETURN_VALUE then closes the duplicate once it has been written.
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.dup(fileDescriptor);
            dest.writeParcelable(parcelFileDescriptor, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            // The length follows the descriptor; readBlobFromParcel reads them in that same order.
            dest.writeInt(bytes.length);
        } catch (Exception e) {
            LogUtils.e(TAG, "writeBlobToParcel err %s", e);
            // Rethrown as a runtime exception so that writing the whole parcel aborts instead of
            // leaving a half-written value.
            throw new BadParcelableException(e);
        } finally {
            if (memoryFile != null) {
                memoryFile.close();
            }
        }
    }

    /**
     * 读出大数据类型的字段
     */
    Object readBlobFromParcel(Parcel in) {
        ParcelFileDescriptor parcelFileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        int lenth = in.readInt();
        FileInputStream fileInputStream = null;
        Parcel p = Parcel.obtain();
        try {
            fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            byte[] dest = new byte[lenth];
            fileInputStream.read(dest, 0, lenth);
            // unmarshall leaves the position at the end, so it has to be rewound before reading
            // the value.
            p.unmarshall(dest, 0, dest.length);
            p.setDataPosition(0);
            return p.readValue(IPCInvocation.class.getClassLoader());
        } catch (Exception e) {
            LogUtils.e(TAG, "readBlobFromParcel err %s", e);
            // A failed read yields null instead of aborting the whole parcel read.
            return null;
        } finally {
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                LogUtils.e(TAG, "readBlobFromParcel err %s", e);
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "readBlobFromParcel err %s", e);
            }
            p.recycle();
        }
    }

    /**
     * Looked up once and then reused for every large write.
     */
    private static Method sGetFileDescriptorMethod;

    @SuppressLint("PrivateApi")
    private synchronized Method getFileDescriptorMethod() throws NoSuchMethodException {
        if (sGetFileDescriptorMethod == null) {
            sGetFileDescriptorMethod = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
        }
        return sGetFileDescriptorMethod;
    }

}
