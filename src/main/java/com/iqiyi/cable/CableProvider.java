/*
 * Exposes the cross-process bridge through a ContentProvider whose only working operation is
 * query, which wraps the CableBridge singleton in a cursor for the caller. onCreate hands the
 * provider's context to Cable's initialization. getUri builds the content URI for a target
 * process: the main process gets the package name plus ".cable", and any other process also gets
 * an alias taken from its process name. The thirty empty nested subclasses P0 to P29 share all of
 * this behaviour under distinct class names.
 */
package com.iqiyi.cable;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.iqiyi.cable.util.ProcessUtils;

/**
 * {@link CableBridgeCursor} container.
 */
@SuppressLint("Registered")
public class CableProvider extends ContentProvider {

    private static final String CONTENT_URI_MAIN = "content://%s.cable/bridge";
    /**
     * Filled with the package name and then the process alias, so each alias yields its own
     * authority.
     */
    private static final String CONTENT_URI_SUB = "content://%s.cable.%s/bridge";

    @Override
    public boolean onCreate() {
        // Initialization is driven from provider creation, with the provider's own context passed
        // in.
        Cable.initOnProviderCreate(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The uri, projection, selection and sort arguments are ignored, so every query returns a
        // cursor over the same bridge instance.
        return CableBridgeCursor.create(CableBridge.getInstance());
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Only query is served; insert, delete, getType and update all throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(@NonNull Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Return content uri for specific process name.
     * Main process's authority will be host application's package name followed by ".cable".
     * Sub process's authority will additionally carry a simple alias of the process name so
     * that they are unique.
     */
    public static Uri getUri(String targetProcessName) {
        // Stays null for the main process, which makes the isEmpty check below pick the main
        // format.
        String subProcessNameAlias = null;
        if (!ProcessUtils.isMainProcess(Cable.getAppContext(), targetProcessName)) {
            subProcessNameAlias = getSimpleProcessNameAlias(targetProcessName);
        }

        String pkgName = Cable.getAppContext().getPackageName();
        // An alias that comes out empty also falls back to the main URI, e.g. a process name
        // ending in ":" gives an empty alias.
        if (TextUtils.isEmpty(subProcessNameAlias)) {
            return Uri.parse(String.format(CONTENT_URI_MAIN, pkgName));
        } else {
            return Uri.parse(String.format(CONTENT_URI_SUB, pkgName, subProcessNameAlias));
        }
    }

    private static String getSimpleProcessNameAlias(String processName) {
        if (processName.contains(":")) {
            // Keeps only the text after the last colon, so "app:a:b" becomes "b".
            processName = processName.substring(processName.lastIndexOf(":") + 1);
        }

        if (processName.contains(".")) {
            // The dot is escaped because replaceAll takes a regex, where a bare dot would match
            // every character; "remote.svc" becomes "remote_svc".
            processName = processName.replaceAll("\\.", "_");
        }

        return processName;
    }

    @Keep
    public static class P0 extends CableProvider {
    }

    @Keep
    public static class P1 extends CableProvider {
    }

    @Keep
    public static class P2 extends CableProvider {
    }

    @Keep
    public static class P3 extends CableProvider {
    }

    @Keep
    public static class P4 extends CableProvider {
    }

    @Keep
    public static class P5 extends CableProvider {
    }

    @Keep
    public static class P6 extends CableProvider {
    }

    @Keep
    public static class P7 extends CableProvider {
    }

    @Keep
    public static class P8 extends CableProvider {
    }

    @Keep
    public static class P9 extends CableProvider {
    }

    @Keep
    public static class P10 extends CableProvider {
    }

    @Keep
    public static class P11 extends CableProvider {
    }

    @Keep
    public static class P12 extends CableProvider {
    }

    @Keep
    public static class P13 extends CableProvider {
    }

    @Keep
    public static class P14 extends CableProvider {
    }

    @Keep
    public static class P15 extends CableProvider {
    }

    @Keep
    public static class P16 extends CableProvider {
    }

    @Keep
    public static class P17 extends CableProvider {
    }

    @Keep
    public static class P18 extends CableProvider {
    }

    @Keep
    public static class P19 extends CableProvider {
    }

    @Keep
    public static class P20 extends CableProvider {
    }

    @Keep
    public static class P21 extends CableProvider {
    }

    @Keep
    public static class P22 extends CableProvider {
    }

    @Keep
    public static class P23 extends CableProvider {
    }

    @Keep
    public static class P24 extends CableProvider {
    }

    @Keep
    public static class P25 extends CableProvider {
    }

    @Keep
    public static class P26 extends CableProvider {
    }

    @Keep
    public static class P27 extends CableProvider {
    }

    @Keep
    public static class P28 extends CableProvider {
    }

    @Keep
    public static class P29 extends CableProvider {
    }
}
