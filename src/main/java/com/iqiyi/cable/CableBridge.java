/*
 * Serves remote calls arriving through the IPCable binder interface. It loads the named
 * implementation class by reflection, keeps one instance per class name in a shared static cache,
 * and invokes the requested method on it. Synchronous calls return the result wrapped in an
 * IPCInvokeResult, or null on any failure. Asynchronous calls expect the last parameter to hold an
 * Integer callback hash code. They replace it with a local ICallback and forward the
 * implementation's result to the caller's IPCCallback binder.
 */
package com.iqiyi.cable;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.iqiyi.cable.util.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CableBridge
 */

class CableBridge extends IPCable.Stub {

    /**
     * The holder class is initialised only on the first call, and the JVM's class initialisation
     * makes that creation thread-safe without locking.
     */
    static CableBridge getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static CableBridge sInstance = new CableBridge();
    }

    private CableBridge() {
    }

    private static final String TAG = "Bridge";

    /**
     * <p>CacheKey: 类名(String)</p>
     * <p>CacheValue: 实现类实例(Object)</p>
     */
    private static final Map<String, Object> INSTANCE_CACHE = new ConcurrentHashMap<>();

    @Override
    public IPCInvokeResult invoke(IPCInvocation invocation) throws RemoteException {
        if (!checkIPCInvocation(invocation)) {
            return null;
        }
        String methodName = invocation.getMethodName();
        String implClasssName = invocation.getImplClasssName();
        Object[] parameters = invocation.getParameters();
        Class<?>[] parameterTypes = invocation.getParameterTypes();

        try {
            Object impInstance = getImplInstance(implClasssName);
            // getMethod matches only public methods, inherited ones included, with exactly these
            // parameter types; a mismatch throws NoSuchMethodException, which the catch below
            // turns into a null result.
            Method method = impInstance.getClass().getMethod(methodName, parameterTypes);
            // 调用方法
            Object result = method.invoke(impInstance, parameters);
            return new IPCInvokeResult(result, implClasssName, methodName);
        } catch (Exception e) {
            LogUtils.e(TAG, "invoke err %s", e);
            return null;
        }
    }

    @Override
    public void invokeAsync(IPCInvocation invocation) throws RemoteException {
        if (invocation.getCallbackBinder() != null) {
            IBinder cbBinder = invocation.getCallbackBinder();
            final IPCCallback callback = IPCCallback.Stub.asInterface(cbBinder);
            Object[] parameters = invocation.getParameters();
            // The caller's callback hash code is read before validation so that even a rejected
            // invocation can be answered with it.
            final int callbackHashCode = (Integer) parameters[parameters.length - 1];

            if (!checkIPCInvocation(invocation)) {
                callback.callback(new IPCCallbackResult(callbackHashCode, null, null));
                return;
            }

            String implClasssName = invocation.getImplClasssName();
            String methodName = invocation.getMethodName();
            final String methodTag = implClasssName + '.' + methodName;
            Class<?>[] parameterTypes = invocation.getParameterTypes();

            try {
                Object impInstance = getImplInstance(implClasssName);
                Method method = impInstance.getClass().getMethod(methodName, parameterTypes);
                // 调用方法
                parameters[parameters.length - 1] = new ICallback() {
                    @Override
                    public void callback(Object res) {
                        try {
                            callback.callback(new IPCCallbackResult(callbackHashCode, res, methodTag));
                        } catch (Exception e) {
                            LogUtils.e(TAG, "callback err %s", e);
                        }
                    }
                };
                method.invoke(impInstance, parameters);
            } catch (Exception e) {
                LogUtils.e(TAG, "invokeAsync err %s", e);
                // On a lookup or invocation failure the caller still gets one reply with a null
                // result rather than waiting indefinitely.
                callback.callback(new IPCCallbackResult(callbackHashCode, null, methodTag));
            }
        } else {
            // Without a callback binder there is nowhere to deliver a result, so the call is only
            // logged.
            LogUtils.e(TAG, "isNotAsyncInvocation %s", invocation);
        }
    }

    /**
     * Each class is instantiated through its public no-argument constructor and then reused for
     * later calls, so state in an implementation instance persists across invocations.
     */
    private Object getImplInstance(String implClasssName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Object implInstance;
        if (INSTANCE_CACHE.containsKey(implClasssName)) {
            implInstance = INSTANCE_CACHE.get(implClasssName);
        } else {
            // 反射创建实例
            Class<?> implClass = Class.forName(implClasssName);
            implInstance = implClass.newInstance();
            // 类对象放入缓存
            INSTANCE_CACHE.put(implClasssName, implInstance);
        }
        return implInstance;
    }

    /**
     * An empty but non-null class name passes this check and fails later in Class.forName.
     */
    private boolean checkIPCInvocation(IPCInvocation invocation) {
        if (invocation == null) {
            LogUtils.w(TAG, "invocation null");
            return false;
        }
        if (invocation.getImplClasssName() == null) {
            LogUtils.w(TAG, "mImplClass null");
            return false;
        }
        if (TextUtils.isEmpty(invocation.getMethodName())) {
            LogUtils.w(TAG, "mMethodName null");
            return false;
        }
        return true;
    }

}
