/*
 * Runs the repeated health check on whichever thread executes run(): it waits an interval, runs a
 * Test with a Handler bound to the main looper, judges the result, then honours any pending stop.
 * Every state change goes through setLoopState, which reports it to the owner, and stop() and
 * resume() may be called from other threads while the loop runs. A failed check that did not
 * happen during a pause gets a second look after a grace wait before the final result is reported.
 */
package com.lanlevel.anrchecker;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

public class TestLoop implements Runnable{

    public TestLoop(int checkInterval, int checkTimeout, int healthPositiveCheckTimeout,
                    CheckerLogger logger,
                    Supplier<Boolean> lifecycleStateGetter,
                    SimpleCallback startTestCallback,
                    Consumer<TestLoopState> testLoopStateCallback,
                    Consumer<Boolean> testResultCallback,
                    SimpleCallback possibleAnrDetectedCallback,
                    SimpleCallback falseAnrDetectedCallback) {

        mCheckInterval = checkInterval;
        mCheckTimeout = checkTimeout;
        mHealthPositiveCheckTimeout = healthPositiveCheckTimeout;

        mLifecycleStateGetter = lifecycleStateGetter;

        mStartTestCallback = startTestCallback;
        mTestLoopStateCallback = testLoopStateCallback;
        mTestResultCallback = testResultCallback;
        mPossibleAnrDetectedCallback = possibleAnrDetectedCallback;
        _falseAnrDetectedCallback = falseAnrDetectedCallback;

        mLoopState = TestLoopState.Stopped;
        mLogger = logger;
        mHandler = new Handler(Looper.getMainLooper());
        // The constructing thread is used only as a monitor for timed waits, not as the thread the
        // loop runs on.
        mCurrentThread = Thread.currentThread();

    }
    public synchronized TestLoopState getState() {
        return mLoopState;
    }
    @Override
    public void run() {

        setLoopState(TestLoopState.Running);

        // The state is checked only between passes, so a stop takes effect after the current pass
        // ends in handleStopCall.
        while (mLoopState != TestLoopState.Stopped) {
            try {
                synchronized (mCurrentThread){
                    // A timed wait used as a pause between checks; Object.wait(0) waits with no
                    // time limit, so an interval of 0 makes the loop wait until notified.
                    mCurrentThread.wait(mCheckInterval);
                }
                mStartTestCallback.invoke();
                var test = new Test(
                        mCheckTimeout,
                        mHandler,
                        mLogger);
                test.run();
                handleTestResult(test);
                handleStopCall();
            } catch (InterruptedException e) {
                mLogger.log(LogLevel.Production, e.getMessage());
            }
        }

    }

    public synchronized void stop() {
        // Only a running loop can be asked to stop; calling it on a Stopped or StopCalled loop
        // does nothing.
        if (mLoopState != TestLoopState.Running) {
            return;
        }
        setLoopState(TestLoopState.StopCalled);
    }

    public synchronized void resume() {
        setLoopState(TestLoopState.Running);
    }


    private final int mCheckInterval;
    private final int mCheckTimeout;
    private final int mHealthPositiveCheckTimeout;
    private final Supplier<Boolean> mLifecycleStateGetter;
    private final SimpleCallback mStartTestCallback;
    private final Consumer<TestLoopState> mTestLoopStateCallback;
    private final Consumer<Boolean> mTestResultCallback;
    private final SimpleCallback mPossibleAnrDetectedCallback;
    private final SimpleCallback _falseAnrDetectedCallback;
    private final CheckerLogger mLogger;
    private final Handler mHandler;
    private final Thread mCurrentThread;
    /**
     * Volatile so the loop thread sees changes that stop() and resume() make on other threads
     * without taking the lock.
     */
    private volatile TestLoopState mLoopState;

    private void setLoopState(TestLoopState loopState) {
        mLoopState = loopState;
        mTestLoopStateCallback.accept(mLoopState);
    }

    private void handleTestResult(Test test) {
        boolean isSuccess = test.isTestSuccessful();
        var isPaused = mLifecycleStateGetter.get();

        // A pause counts as success, so a check that spanned the app being in the background is
        // never reported as a stall.
        if (isSuccess || isPaused) {
            mTestResultCallback.accept(true);
            return;
        }

        try {

            mLogger.log(LogLevel.Debug, "Anr detected");
            if (mPossibleAnrDetectedCallback != null) {
                mPossibleAnrDetectedCallback.invoke();
            }
            synchronized (mCurrentThread) {
                // Grace wait of mHealthPositiveCheckTimeout ms; wait releases the monitor while it
                // waits, and a value of 0 waits with no time limit.
                mCurrentThread.wait(mHealthPositiveCheckTimeout);
                mLogger.log(LogLevel.Debug, "Anr health check passed");


                // The same Test is checked again, so a main thread that caught up during the grace
                // wait turns the suspicion into a false alarm.
                isSuccess = test.isTestSuccessful();
                isPaused = mLifecycleStateGetter.get();

                var isTestPassed = isSuccess || isPaused;
                if (isTestPassed) {
                    if(_falseAnrDetectedCallback != null) {
                        _falseAnrDetectedCallback.invoke();
                    }
                }

                mTestResultCallback.accept(isTestPassed);
            }

        } catch (InterruptedException e) {
            mLogger.log(LogLevel.Production, e.getMessage());
        }

    }

    /**
     * Synchronized with stop() and resume(), so a resume that arrives just before this check keeps
     * the loop running.
     */
    private synchronized void handleStopCall() {
        if (mLoopState == TestLoopState.StopCalled) {
            setLoopState(TestLoopState.Stopped);
        }
    }
}
