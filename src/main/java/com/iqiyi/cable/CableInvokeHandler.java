/*
 * Runs behind each proxy made by Cable.of and turns every interface call into an IPCInvocation
 * sent over the target process's bridge binder. The binder comes from querying CableProvider's URI
 * for that process. It is cached per process name and dropped when the process dies or the cached
 * binder is found dead. A call whose last argument is an ICallback and that returns void runs on
 * the thread pool; the callback stays local under its hash code, and dispatchCallback pops it when
 * CableCallback receives the result. Failures produce CableInitializer default values instead of
 * exceptions.
 */
package com.iqiyi.cable;

import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.iqiyi.cable.util.LogUtils;
import com.iqiyi.cable.util.ThreadUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CableInvokeHandler
 */

class CableInvokeHandler implements InvocationHandler {

    private final String mProcessName;
    private final String mImplClassName;

    CableInvokeHandler(String processName, Class<?> implClass) {
        mProcessName = processName;
        mImplClassName = implClass.getName();
    }

    private static final String TAG = "Handler";
    /**
     * Static, so every proxy for the same process name shares one binder.
     */
    private static final Map<String, IBinder> BINDER_CACHE =
            Collections.synchronizedMap(new HashMap<String, IBinder>());

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        // Async calls return null at once, which is valid because only void methods qualify.
        if (isAsyncInvocation(args, method)) {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // The caller's args array is used directly, and invokeAsync overwrites its
                    // last slot with the key.
                    invokeAsync(method, args);
                }
            }, "Cable_invokeAsync");
            return null;
        } else {
            return invokeSync(method, args);
        }
    }

    /**
     * An ICallback argument on a method that returns a value does not qualify, so that call goes
     * through the blocking path.
     */
    private boolean isAsyncInvocation(Object[] args, Method method) {
        return args != null && args.length > 0 &&
                args[args.length - 1] instanceof ICallback
                && method.getReturnType() == void.class;
    }

    private void invokeAsync(Method method, Object[] args) {
        String methodName = method.getName();
        String methodTag = mImplClassName + '.' + methodName;
        LogUtils.d(TAG, "invokeAsync " + methodTag);

        ICallback callback = (ICallback) args[args.length - 1];
        // The hash code is the key. Entries that share a key, such as the same callback passed
        // twice, are handed out in the order they were added, whichever remote call finishes
        // first.
        int callbackHashCode = callback.hashCode();
        // Registered before the binder lookup so that every failure path below can still deliver a
        // default result to it.
        addCallbackReference(callbackHashCode, callback);

        IBinder binder = getBinder();
        if (binder == null) {
            LogUtils.w(TAG, "invokeAsync binder null, %s", mProcessName);
            dispatchCallback(callbackHashCode, null, methodTag);
            return;
        }
        IPCable bridge = IPCable.Stub.asInterface(binder);
        // The ICallback cannot cross processes, so only its key is sent; CableBridge reads it back
        // from this last position.
        args[args.length - 1] = callbackHashCode;
        IPCInvocation invocation = IPCInvocation.obtain(mImplClassName,
                methodName, args, method.getParameterTypes(), CableCallback.getInstance());
        try {
            bridge.invokeAsync(invocation);
        } catch (Exception e) {
            LogUtils.e(TAG, "invokeAsync err %s\n%s", e, invocation);
            dispatchCallback(callbackHashCode, null, methodTag);
        } finally {
            // In finally so that the invocation is released whether or not the binder call threw.
            invocation.release();
        }
    }

    /**
     * ICallback应有一层嵌套, 即增加一个ParamType, 来声明回调的数据类型
     */
    private static Class<?> getCallbackResultType(ICallback callback) {
        // 通过反射获取返回值类型, 只取第一个接口的第一个参数类型
        Type[] genericInterfaces = callback.getClass().getGenericInterfaces();
        // For a callback class whose first implemented interface is written like X<List<String>>,
        // the argument is itself parameterized and its raw type List is returned. For X<String>,
        // String is returned. Lambdas and raw implementations fall through to Object, whose
        // default is null.
        if (genericInterfaces != null && genericInterfaces.length > 0 &&
                genericInterfaces[0] instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) genericInterfaces[0];
            Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
            if (actualTypeArguments != null && actualTypeArguments.length > 0) {
                if (actualTypeArguments[0] instanceof ParameterizedType) {
                    return (Class<?>) ((ParameterizedType) actualTypeArguments[0]).getRawType();
                } else {
                    return (Class<?>) actualTypeArguments[0];
                }
            }
        }
        return Object.class;
    }

    /**
     * <p>CacheKey: callbackHashCode(int)</p>
     * <p>CacheValue: List<ICallback></p>
     */
    private static final SparseArray<List<ICallback>> CALLBACK_REFERENCES = new SparseArray<>();

    /**
     * Guarded by the array itself, because registration happens on pool threads and removal on
     * binder threads.
     */
    private static void addCallbackReference(int callbackHashCode, ICallback callback) {
        synchronized (CALLBACK_REFERENCES) {
            List<ICallback> callbacks = CALLBACK_REFERENCES.get(callbackHashCode);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                CALLBACK_REFERENCES.put(callbackHashCode, callbacks);
            }
            callbacks.add(callback);
        }
    }

    /**
     * Removes the oldest entry for the key and drops the key once its list is empty. Null means
     * nothing is waiting, for example after a second result for the same call.
     */
    private static ICallback removeCallbackReference(int callbackHashCode) {
        synchronized (CALLBACK_REFERENCES) {
            List<ICallback> callbacks = CALLBACK_REFERENCES.get(callbackHashCode);
            if (callbacks == null || callbacks.isEmpty()) {
                return null;
            }
            ICallback callback = callbacks.remove(0);
            if (callbacks.isEmpty()) {
                CALLBACK_REFERENCES.remove(callbackHashCode);
            }
            return callback;
        }
    }

    static void dispatchCallback(int callbackHashCode, Object result, String methodTag) {
        final ICallback callback = removeCallbackReference(callbackHashCode);
        if (callback != null) {
            // Null results, from the remote side or from failures, become the default for the
            // callback's declared type. A String callback therefore receives "" either way.
            if (result == null) {
                Class<?> resultType = getCallbackResultType(callback);
                result = getDefaultValue(resultType);
            }
            final Object finalResult = result;
            // If not posted to the UI thread, the callback runs on whichever thread dispatched: a
            // binder thread for remote results, or the pool thread on local failures.
            if (CableInitializer.getInitializer().callbackRunOnUIThread()) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(finalResult);
                    }
                });
            } else {
                callback.callback(finalResult);
            }
        } else {
            LogUtils.e(TAG, "mCallback null %s", methodTag);
        }
    }

    /**
     * Blocks the calling thread for the whole binder transaction.
     */
    private Object invokeSync(Method method, Object[] args) {
        IBinder binder = getBinder();
        if (binder == null) {
            LogUtils.d(TAG, "invokeSync binder null, %s", mProcessName);
            return getDefaultValue(method.getReturnType());
        }
        String methodName = method.getName();
        String methodTag = mImplClassName + '.' + methodName;
        LogUtils.d(TAG, "invokeSync " + methodTag);
        IPCable bridge = IPCable.Stub.asInterface(binder);
        IPCInvocation invocation = IPCInvocation.obtain(mImplClassName,
                methodName, args, method.getParameterTypes());
        IPCInvokeResult invocationResult = null;
        try {
            invocationResult = bridge.invoke(invocation);
        } catch (Exception e) {
            LogUtils.e(TAG, "invokeSync err %s\n%s", e, invocation);
        } finally {
            invocation.release();
        }
        // Checked after the call so that void methods still execute remotely, and return null even
        // when the call failed.
        if (method.getReturnType() == void.class) {
            return null;
        }
        // A remote method that returns null legitimately is also replaced by the default value.
        if (invocationResult != null
                && invocationResult.getResult() != null) {
            return invocationResult.getResult();
        }
        LogUtils.w(TAG, "invocationResult null, %s", methodTag);
        return getDefaultValue(method.getReturnType());
    }

    private static Object getDefaultValue(Class<?> returnType) {
        return CableInitializer.getInitializer().getDefaultValue(returnType);
    }


    /**
     * Two threads may both miss the cache and query the provider; putBinderToCache keeps whichever
     * binder arrives first.
     */
    private IBinder getBinder() {
        IBinder binder = getBinderFromCache();
        if (binder == null) {
            binder = getBinderFromProvider();
            if (binder != null) {
                putBinderToCache(binder);
            }
        }
        return binder;
    }

    private IBinder getBinderFromProvider() {
        LogUtils.d(TAG, "getBinderFromProvider");
        IBinder iBinder = null;
        Cursor cursor = null;
        try {
            Uri uri = CableProvider.getUri(mProcessName);
            // The provider in the target process answers with a CableBridgeCursor whose extras
            // carry that process's bridge binder.
            cursor = Cable.getAppContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                LogUtils.w(TAG, mProcessName + " bfp null," + uri);
                return null;
            }
            iBinder = CableBridgeCursor.getBridge(cursor);
        } catch (Exception e) {
            // Any failure, such as no provider for the URI, leaves iBinder null, so callers fall
            // back to default values.
            LogUtils.e(TAG, "call CableProvider %s", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return iBinder;
    }

    private IBinder getBinderFromCache() {
        // The unlocked check skips locking when nothing is cached. Synchronizing on the
        // synchronized map uses the map's own lock, so the recheck and removal are atomic with
        // respect to other map operations.
        if (BINDER_CACHE.containsKey(mProcessName)) {
            synchronized (BINDER_CACHE) {
                if (BINDER_CACHE.containsKey(mProcessName)) {
                    IBinder cacheBinder = BINDER_CACHE.get(mProcessName);
                    // A dead binder is evicted here as well, so the next getBinder queries the
                    // provider again.
                    if (isBinderAlive(cacheBinder)) {
                        LogUtils.d(TAG, "getBinderFromCache");
                        return cacheBinder;
                    } else {
                        BINDER_CACHE.remove(mProcessName);
                    }
                }
            }
        }
        return null;
    }

    private void putBinderToCache(IBinder binder) {
        // Same double check as in getBinderFromCache; only a live binder is stored, and only when
        // no entry exists yet.
        if (!BINDER_CACHE.containsKey(mProcessName)) {
            synchronized (BINDER_CACHE) {
                if (!BINDER_CACHE.containsKey(mProcessName)) {
                    if (isBinderAlive(binder)) {
                        BINDER_CACHE.put(mProcessName, binder);
                        try {
                            // When the remote process dies the recipient removes the entry, so
                            // later calls fetch a fresh binder.
                            binder.linkToDeath(new BridgeDeathRecipient(mProcessName, binder), 0);
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "linkToDeath err %s", e);
                        }
                    }
                }
            }
        }
    }

    private boolean isBinderAlive(IBinder binder) {
        return binder != null && binder.isBinderAlive();
    }

    private static class BridgeDeathRecipient implements IBinder.DeathRecipient {

        private String processName;
        private IBinder binder;

        private BridgeDeathRecipient(String processName, IBinder binder) {
            this.processName = processName;
            this.binder = binder;
        }

        @Override
        public void binderDied() {
            LogUtils.d(TAG, "binderDied %s", processName);
            // Removes whatever is cached under the name and then unregisters itself, so the binder
            // is not kept alive by this recipient.
            BINDER_CACHE.remove(processName);
            binder.unlinkToDeath(this, 0);
        }
    }

}
