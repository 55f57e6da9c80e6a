/*
 * Holds the process-wide configuration that the rest of the library reads through getInitializer:
 * logger and thread-pool factories, debug flag, fallback return values, the thread that callbacks
 * run on, and the size above which values travel as shared memory. Subclass it and pass the
 * instance to Cable.init to change any of these; passing null installs this base class unchanged.
 * getInitializer asserts that init has already run.
 */
package com.iqiyi.cable;

import com.iqiyi.cable.util.Assertions;
import com.iqiyi.cable.util.LogUtils;
import com.iqiyi.cable.util.ThreadUtils;

import java.lang.reflect.Array;

/**
 * CableInitializer
 */

public class CableInitializer {

    private static CableInitializer sInitializer;

    public static void init(CableInitializer initializer) {
        if (initializer == null) {
            sInitializer = getDefault();
        } else {
            sInitializer = initializer;
        }
    }

    private static CableInitializer getDefault() {
        return new CableInitializer();
    }

    public static CableInitializer getInitializer() {
        Assertions.assertNotNull(sInitializer, "Cable not init");
        return sInitializer;
    }

    public ILog initLog() {
        return new LogUtils.Default();
    }

    public IThreadPool initThreadPool() {
        return new ThreadUtils.Default();
    }

    public boolean isDebug() {
        return false;
    }

    public Object getDefaultValue(Class<?> returnType) {
        if (returnType.isPrimitive()) {
            if (returnType == void.class) {
                return null;
            } else if (returnType == boolean.class) {
                return false;
            } else {
                // A fresh one-element primitive array holds the type's zero value, which Array.get
                // returns boxed.
                return Array.get(Array.newInstance(returnType, 1), 0);
            }
        }
        if (returnType == Void.class
                || returnType == Object.class) {
            return null;
        }
        if (returnType == String.class) {
            return "";
        }
        if (returnType.isArray()) {
            Class<?> componentType = returnType.getComponentType();
            return Array.newInstance(componentType, 0);
        }
        return null;
    }

    /**
     * Read by CableInvokeHandler.dispatchCallback on every dispatch. With true, callbacks are
     * posted to the UI thread; otherwise they run on the dispatching thread.
     */
    public boolean callbackRunOnUIThread() {
        return true;
    }

    public interface ILog {
        void d(String tag, String msg);

        void w(String tag, String msg);

        void e(String tag, String msg);
    }

    public interface IThreadPool {
        void execute(Runnable runnable, String name);
    }

    /**
     * 800 * 1024 = 819200 bytes. CableParcel moves a value into shared memory when its marshalled
     * size is at least this many bytes.
     */
    public int largeThreshold() {
        return 800 * 1024;
    }

}
