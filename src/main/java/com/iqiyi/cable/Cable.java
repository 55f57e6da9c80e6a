/*
 * Hands out an implementation of an interface for a named process. When the caller already runs in
 * that process, it returns a plain instance of the implementation class. Otherwise it returns a
 * dynamic proxy whose CableInvokeHandler forwards each call to that process. The class also holds
 * the application context and installs the CableInitializer. init or initOnProviderCreate has to
 * run before of or getAppContext, because getAppContext asserts that the context is set.
 */
package com.iqiyi.cable;

import android.content.Context;
import android.support.annotation.NonNull;

import com.iqiyi.cable.util.Assertions;
import com.iqiyi.cable.util.LogUtils;
import com.iqiyi.cable.util.ProcessUtils;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cable
 */

public class Cable {

    /**
     * Proxies keyed by implementation class name only, so the process name given on the first call
     * for a class is the one its cached proxy keeps using.
     */
    private static final Map<String, Object> PROXY_CACHE = new ConcurrentHashMap<>();
    private static Context sAppContext;

    /**
     * 获取某进程实现类的相应接口的代理类实例
     *
     * @param interfaceClass 接口类
     * @param implClass      实现类
     * @param processName    进程名
     * @return 代理类实例
     */
    @NonNull
    public static <Interface> Interface of(Class<Interface> interfaceClass,
                                           Class<? extends Interface> implClass,
                                           String processName) {
        Assertions.assertCableClass(interfaceClass, implClass);
        Interface interfaceInstance = null;
        // 若为本进程, 则直接返回实例
        if (ProcessUtils.isCurrentProcess(getAppContext(), processName)) {
            // If construction fails, newInstance returns null and the code falls through to the
            // proxy path even inside the target process.
            interfaceInstance = newInstance(implClass);
        }
        if (interfaceInstance != null) {
            return interfaceInstance;
        }
        // 若其他进程, 返回代理类实例
        String implClasssName = implClass.getName();
        // The lookup is null-checked as well as contains-checked, so only a stored non-null proxy
        // short-circuits creation.
        if (PROXY_CACHE.containsKey(implClasssName)) {
            Object cache = PROXY_CACHE.get(implClasssName);
            if (cache != null) {
                return (Interface) cache;
            }
        }
        // The proxy implements only interfaceClass and is defined in its class loader; every call
        // on it goes to CableInvokeHandler.invoke.
        interfaceInstance = (Interface) Proxy.newProxyInstance(
                interfaceClass.getClassLoader(),
                new Class[]{interfaceClass},
                new CableInvokeHandler(processName, implClass));
        PROXY_CACHE.put(implClasssName, interfaceInstance);
        return interfaceInstance;
    }

    /**
     * Needs an accessible no-argument constructor; any exception is logged and turned into null so
     * that the caller can fall back to a proxy.
     */
    private static <Interface> Interface newInstance(Class<? extends Interface> implClass) {
        try {
            return implClass.newInstance();
        } catch (Exception e) {
            LogUtils.e("Cable", "newInstance err %s", e);
            return null;
        }
    }

    public static Context getAppContext() {
        Assertions.assertNotNull(sAppContext, "Cable not init");
        return sAppContext;
    }

    public static boolean isDebug() {
        return CableInitializer.getInitializer().isDebug();
    }

    /**
     * 初始化
     */
    static void initOnProviderCreate(Context appContext) {
        // Passing null makes CableInitializer install its default configuration.
        init(appContext, null);
    }

    public static void init(Context appContext, CableInitializer initializer) {
        sAppContext = appContext;
        CableInitializer.init(initializer);
    }
}
