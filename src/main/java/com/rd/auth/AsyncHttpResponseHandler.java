/*
 * Moves a cloud answer from the worker thread onto the given looper: send posts one task that
 * calls onSuccess when error is null, else onFailure; both do nothing until overridden.
 */
package com.rd.auth;

import android.os.Handler;
import android.os.Looper;

/** Takes the answer of a request to the cloud, on the handler's looper. */
public class AsyncHttpResponseHandler {
    private final Handler handler;

    public AsyncHttpResponseHandler(Looper looper) { handler = new Handler(looper); }
    public void onSuccess(String content) { }
    public void onFailure(Throwable error) { }

    void send(String content, Throwable error) {
        handler.post(() -> {
            if (null == error) onSuccess(content);
            else onFailure(error);
        });
    }
}
