/*
 * Holds the optional success, failure and completion handlers for one asynchronous request. They
 * are filled through setters that return this, so they chain, as in new
 * AsyncCallbacks<T>().setSuccessCallback(this::show). Whoever runs the request calls the dispatch
 * methods, and each one does nothing when its handler is unset, so a caller registers only the
 * handlers it needs.
 */
package com.dortemex.app.ytmusic;

public final class AsyncCallbacks<T> {

    public interface Cancelable {
        void cancel();
    }

    public interface SuccessCallback<T> {

        void onSuccess(T result);
    }

    public interface FailureCallback {

        void onFailure(Throwable t);
    }

    public interface CompleteCallback<T> {

        void onComplete(T result);
    }

    private SuccessCallback<T> successCallback;
    private FailureCallback failureCallback;
    private CompleteCallback<T> completeCallback;
    private Cancelable cancelable;

    /**
     * Forwards to the held Cancelable, and does nothing when none is held.
     */
    public void cancel() {
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    public void dispatchSuccess(T result) {
        if (successCallback != null) {
            successCallback.onSuccess(result);
        }
    }

    public void dispatchComplete(T result) {
        if (completeCallback != null) {
            completeCallback.onComplete(result);
        }
    }

    public void dispatchFailure(Throwable t) {
        if (failureCallback != null) {
            failureCallback.onFailure(t);
        }
    }

    public AsyncCallbacks<T> setSuccessCallback(SuccessCallback<T> callback) {
        successCallback = callback;
        return this;
    }

    public AsyncCallbacks<T> setCompleteCallback(CompleteCallback<T> callback) {
        completeCallback = callback;
        return this;
    }

    public AsyncCallbacks<T> setFailureCallback(FailureCallback callback) {
        failureCallback = callback;
        return this;
    }

}
