package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Remembers whether the app was paused since the last reset, so a check that times out while
 * the app goes to the background is not taken for an ANR.
 */
public class CheckerLifecycleObserver implements LifecycleEventObserver {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because the main thread sets the flag from lifecycle events, while the loop thread
     * reads and resets it.
     */
    private volatile boolean mWasPause = false;

    // Called from the loop thread; the lifecycle accepts observers only on the main thread.
    public void registerLifecycleObserver() {
        mMainHandler.post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(this));
    }

    public void unregisterLifecycleObserver() {
        // Posted through the same handler as registration, so a pending add runs before this
        // remove.
        mMainHandler.post(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(this));
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only ON_PAUSE sets the flag. Resuming does not clear it; only reset() does.
        if (event == Lifecycle.Event.ON_PAUSE) {
            mWasPause = true;
        }
    }

    public boolean getWasPause() {
        return mWasPause;
    }

    public void reset() {
        mWasPause = false;
    }
}
