/*
 * A value-returning task whose execute may throw any checked Exception.
 */
package com.dortemex.app.ytmusic.support;

public interface ThrowingCallable<T> {
    T execute()throws Exception;
}
