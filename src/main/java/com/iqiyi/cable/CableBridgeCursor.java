/*
 * A zero-row, one-column cursor used only as a carrier. A ContentProvider query can return it to
 * hand the bridge IBinder to another process inside the cursor's extras Bundle. getBridge reads
 * the binder back on the querying side.
 */
package com.iqiyi.cable;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.BundleCompat;

/**
 * CableBridgeCursor
 */

public class CableBridgeCursor extends MatrixCursor {

    private static final String[] COLUMN_NAMES = new String[]{"bridge"};
    private static final String KEY_BRIDGE = "KEY_BRIDGE";

    private Bundle mExtras = new Bundle();

    private CableBridgeCursor(String[] columnNames, IBinder binder) {
        super(columnNames);
        // BundleCompat stores the binder in a way that works across the supported platform
        // versions.
        BundleCompat.putBinder(mExtras, KEY_BRIDGE, binder);
    }


    static MatrixCursor create(IBinder binder) {
        return new CableBridgeCursor(COLUMN_NAMES, binder);
    }

    /**
     * A null cursor yields null, and so does a cursor whose extras lack the key.
     */
    static IBinder getBridge(Cursor cursor) {
        IBinder binder = null;
        if (cursor != null) {
            Bundle bundle = cursor.getExtras();
            binder = BundleCompat.getBinder(bundle, KEY_BRIDGE);
        }
        return binder;
    }

    /**
     * Overridden so that the extras carrying the binder are what getExtras returns, instead of the
     * base class's extras.
     */
    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
