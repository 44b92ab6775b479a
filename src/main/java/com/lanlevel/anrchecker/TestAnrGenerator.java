package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

/**
 * Hangs the main thread for as long as the test loop is Running, so that a running checker
 * reports an ANR; once the loop is asked to stop, the main thread is let go.
 */
public class TestAnrGenerator implements Runnable {
    private static final int LOCK_CHECK_INTERVAL = 10;

    private final TestLoop mTestLoop;

    public TestAnrGenerator(TestLoop testLoop) {
        mTestLoop = testLoop;
    }

    // Returns at once; the main thread locks when it reaches the posted task.
    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(this::lockMainThread);
    }

    private void lockMainThread() {
        // StopCalled and Stopped both release the main thread. The state is read again every 10
        // ms.
        while (mTestLoop.getState() == TestLoopState.Running) {
            try {
                Thread.sleep(LOCK_CHECK_INTERVAL);
            } catch (InterruptedException e) {
                // Interrupting the main thread also lets it go.
                return;
            }
        }
    }
}
