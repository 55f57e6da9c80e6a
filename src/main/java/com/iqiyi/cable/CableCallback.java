/*
 * The client-side binder endpoint that is sent along with every async invocation. When the remote
 * bridge reports a result, it unpacks the key, result and method tag and passes them to
 * CableInvokeHandler.dispatchCallback, which finds the matching local ICallback.
 */
package com.iqiyi.cable;

import android.os.RemoteException;

/**
 * CableCallback
 */

class CableCallback extends IPCCallback.Stub {

    static CableCallback getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static CableCallback sInstance = new CableCallback();
    }

    private CableCallback() {
    }

    @Override
    public void callback(IPCCallbackResult result) throws RemoteException {
        int callbackHashCode = result.getCallbackHashCode();
        Object callbackResult = result.getResult();
        String methodTag = result.getMethodTag();
        CableInvokeHandler.dispatchCallback(callbackHashCode, callbackResult, methodTag);
    }
}
