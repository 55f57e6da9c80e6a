package com.iqiyi.cable;

/**
 * Async result of a call to another process. A caller's interface declares it as the last
 * parameter of a void method; its type argument gives the default value on failure.
 */
public interface ICallback<T> {

    void callback(T result);
}
