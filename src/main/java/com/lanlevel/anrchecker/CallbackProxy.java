package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the loop thread's reports on to the game's callback.
 */
public class CallbackProxy {
    /**
     * SaveThread: the callback runs on the thread that created the proxy, through its Looper; a
     * thread without a Looper gets the call directly on the reporting thread.
     */
    public enum HandlerMode {
        SaveThread
    }

    private final ICallback mCallback;
    private final Handler mHandler;

    public CallbackProxy(ICallback callback, HandlerMode handlerMode) {
        mCallback = callback;
        Looper looper = Looper.myLooper();
        // The Looper is taken at construction, so the thread that creates the proxy decides where
        // callbacks run, not the thread that reports.
        mHandler = looper != null ? new Handler(looper) : null;
    }

    public void OnCallback(String stackTrace) {
        if (mHandler == null) {
            mCallback.OnCallback(stackTrace);
            return;
        }
        // Posted calls run in order once that Looper runs them.
        mHandler.post(() -> mCallback.OnCallback(stackTrace));
    }
}
