package com.example.host;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.iqiyi.cable.CableProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcel;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test stand-ins for the kernel between two processes of the host app, which Robolectric runs
 * in one JVM: they touch no code of the library.
 */
public final class CrossProcess {

    private CrossProcess() {
    }

    /**
     * A binder as another process sees it: no local interface, so {@code asInterface} gives the
     * Proxy, and each call goes through {@code transact} and Parcels to the real stub. A one-way
     * call's exception stays in the process that serves it.
     */
    static class RemoteBinder extends Binder {

        private final Binder mStub;

        RemoteBinder(Binder stub) {
            mStub = stub;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            try {
                return mStub.transact(code, data, reply, flags);
            } catch (RuntimeException e) {
                if ((flags & FLAG_ONEWAY) == 0) {
                    throw e;
                }
                return true;
            }
        }
    }

    /** Every binder read from a Parcel comes from the other process. */
    @Implements(Parcel.class)
    public static class ShadowRemoteBinderParcel extends ShadowParcel {

        @Implementation
        protected static IBinder nativeReadStrongBinder(long nativePtr) {
            IBinder binder = ShadowParcel.nativeReadStrongBinder(nativePtr);
            return binder instanceof Binder && !(binder instanceof RemoteBinder)
                    ? new RemoteBinder((Binder) binder) : binder;
        }
    }

    /**
     * Hands a file descriptor over as a copy of its content: Robolectric cannot read back from a
     * Parcel a ParcelFileDescriptor made by {@code dup(FileDescriptor)}.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowSharedFileDescriptor extends ShadowParcelFileDescriptor {

        static int sDups;

        @Implementation
        protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
            sDups++;
            File copy = File.createTempFile("shared", null);
            copy.deleteOnExit();
            try (InputStream in = new FileInputStream(fd)) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /**
     * The host's provider for its ":far" process: the cursor's extras reach the caller through a
     * Parcel, as they do from another process.
     */
    public static class FarProvider extends CableProvider.P1 {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(cursor.getExtras());
            parcel.setDataPosition(0);
            final Bundle extras = parcel.readBundle(getClass().getClassLoader());
            parcel.recycle();
            return new CursorWrapper(cursor) {
                @Override
                public Bundle getExtras() {
                    return extras;
                }
            };
        }
    }
}
